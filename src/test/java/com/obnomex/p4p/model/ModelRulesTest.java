/*
 * Builds a PdfPlaces model from inline JSON before each test: two groups, one of them with a
 * subgroup. It also builds a fresh AboModel kept in the test app's store. The first test checks
 * release-date ordering and day lookups on these places. The others check which single purchases,
 * subscription periods, temporary filters and local grants give access to which issue. Payments
 * enter through App.restoreAbosFromList as PaymentsResult records built by payment().
 */
package com.obnomex.p4p.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.Platform;
import com.obnomex.p4p.TestApp;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The rules the jobs rest on: release-date order and lookups of the places, and who may read
 * which issue.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class ModelRulesTest
{
	/**
	 * Seconds in a day; release times in the JSON are also in seconds.
	 */
	private static final long DAY = 24 * 3600;
	/**
	 * One hour before a UTC day boundary. The issues are placed whole days after it, so they lie
	 * on separate days, while supplement 13, two hours after issue 3, shares issue 3's calendar
	 * day.
	 */
	private static final long T0 = 1700000000L - 1700000000L % DAY - 3600;

	private PdfPlaces places;
	private PdfDocument d1;
	private PdfDocument d3;
	private PdfDocument supplement3;
	private AboModel abo;

	/**
	 * Minimal document JSON: an id and a release time in seconds.
	 */
	private static String doc(int id, long releasedSec)
	{
		return "{\"id\":" + id + ",\"release_date_full_ts\":" + releasedSec + "}";
	}

	@Before
	public void loadPlaces() throws Exception
	{
		// Group 10 (MP) lists issues 1, 3 and 2 out of order and has subgroup 11 (BLG) with
		// supplement 13. Group 20 (SUN) holds issue 21, two days after issue 3.
		places = new PdfPlaces(new JSONObject("{\"groups\":[{\"id\":10,\"short_name\":\"MP\",\"documents\":["
				+ doc(1, T0 + DAY) + "," + doc(3, T0 + 3 * DAY) + "," + doc(2, T0 + 2 * DAY) + "],"
				+ "\"subgroups\":[{\"id\":11,\"short_name\":\"BLG\",\"documents\":[" + doc(13, T0 + 3 * DAY + 7200) + "]}]},"
				+ "{\"id\":20,\"short_name\":\"SUN\",\"documents\":[" + doc(21, T0 + 5 * DAY) + "]}]}"));
		d1 = places.findDocumentById(1);
		d3 = places.findDocumentById(3);
		supplement3 = places.findDocumentById(13);
		// Stores its data under the key abo-test with C.get.SS_SETTINGS_SK("test"), so a second
		// model built with the same arguments sees the same purchases.
		abo = new AboModel(App.get(), "abo-test", C.get.SS_SETTINGS_SK("test"));
	}

	@Test
	public void ordersByReleaseDateNewestFirstAndFindsByDate() throws Exception
	{
		PdfGroup group = places.findGroupById(10);
		// A group returns its documents newest first, whatever their order in the JSON.
		assertEquals(Arrays.asList(3, 2, 1), ids(group.getDocuments()));
		List<PdfDocument> all = new ArrayList<PdfDocument>(places.getAllDocs());
		Collections.sort(all, PdfDocument.RELEASE_DATE_COMPARATOR);
		// Issue 21, five days after T0, comes first. Supplement 13 still follows issue 3 although
		// it was released two hours later, so the order does not rest on the exact time alone.
		assertEquals(Arrays.asList(21, 3, 13, 2, 1), ids(all));
		assertEquals(d3, group.getLatestDoc());

		// same calendar day in any group or subgroup, historical issues included
		assertEquals(Arrays.asList(3, 13), ids(places.findDocumentsByDate(supplement3.getReleaseDateFull())));
		// getParentGroupOrSelf lifts subgroup 11 up to group 10.
		assertEquals(group, supplement3.getGroup().getParentGroupOrSelf());
		// The short name matches regardless of case, so "blg" finds group 11.
		assertEquals(places.findGroupById(11), places.findGroupByShortname("blg"));
		// Issue 4 falls on issue 3's day, but it is added only for lookups after the places were
		// loaded.
		PdfDocument historical = new PdfDocument(new JSONObject(doc(4, T0 + 3 * DAY)), group);
		places.addDocumentForLookup(historical);
		// Documents added for lookup join the by-date results after the loaded ones.
		assertEquals(Arrays.asList(3, 13, 4), ids(places.findDocumentsByDate(d3.getReleaseDateFull())));
		assertEquals(historical, places.findDocumentById(4));
		// Group 10 has no issue nine days after T0.
		assertNull(group.getDocumentByDate(new Date((T0 + 9 * DAY) * 1000L)));
		// A time 5000 seconds into issue 1's day finds issue 1.
		assertEquals(d1, group.getDocumentByDate(new Date((T0 + DAY + 5000) * 1000L)));
	}

	private static List<Integer> ids(List<PdfDocument> docs)
	{
		List<Integer> res = new ArrayList<Integer>();
		for(PdfDocument d : docs) {
			res.add(d.getId());
		}
		return res;
	}

	/**
	 * Single purchases pass a document id with group -1, and subscriptions a group id with
	 * document -1. Times are in seconds, and the product is named after the transaction.
	 */
	private static Platform.PaymentsResult payment(String tx, int docId, int groupId, long fromSec, long toSec)
	{
		Platform.PaymentsResult r = new Platform.PaymentsResult();
		r.productId = "product." + tx;
		r.transactionId = tx;
		r.docId = docId;
		r.groupId = groupId;
		r.validFrom = new Date(fromSec * 1000L);
		r.validTo = new Date(toSec * 1000L);
		return r;
	}

	@Test
	public void givesAccessWithAPurchaseOnly() throws Exception
	{
		// A new model grants nothing.
		assertFalse(abo.hasDocAccess(d1));

		// true means the list changed the model; the same transaction a second time returns false.
		assertTrue(App.get().restoreAbosFromList(Arrays.asList(payment("t1", 1, -1, 0, 0)), null, abo, null, false, false));
		assertFalse(App.get().restoreAbosFromList(Arrays.asList(payment("t1", 1, -1, 0, 0)), null, abo, null, false, false));

		assertTrue(abo.hasPurchasedDoc(d1));
		assertTrue(abo.hasDocAccess(d1));
		assertFalse(abo.hasDocAccess(d3));
		assertArrayEquals(new String[]{ "product.t1" }, abo.getDocAccessProductsExcludingFilter(d1, null));
		// kept in the store
		assertTrue(new AboModel(App.get(), "abo-test", C.get.SS_SETTINGS_SK("test")).hasDocAccess(d1));
	}

	@Test
	public void givesAccessWithASubscriptionOfItsPeriodOnly() throws Exception
	{
		// "early" runs until 60 seconds after issue 1's release; "current" covers days 2 to 4
		// after T0.
		App.get().restoreAbosFromList(Arrays.asList(payment("early", -1, 10, T0, T0 + DAY + 60),
				payment("current", -1, 10, T0 + 2 * DAY, T0 + 4 * DAY)), null, abo, null, false, false);

		// Issue 1, at T0 plus one day, lies inside early's period.
		assertTrue(abo.hasDocAccess(d1));
		assertTrue(abo.hasValidAbo(d3.getGroup(), d3.getReleaseDateFull()));
		// The BLG supplement is covered by group 10's subscription.
		assertTrue(abo.hasDocAccess(supplement3));
		// Issue 21 belongs to group 20 and lies after both periods.
		assertFalse(abo.hasDocAccess(places.findDocumentById(21)));
		// An ordinary subscription does not count as a print subscription.
		assertFalse(abo.hasValidPrintAbo(d3.getGroup(), d3.getReleaseDateFull()));

		// A separate key keeps the earlier payments out of this model.
		abo = new AboModel(App.get(), "abo-expired", C.get.SS_SETTINGS_SK("test"));
		App.get().restoreAbosFromList(Arrays.asList(payment("old", -1, 10, T0 - 30 * DAY, T0)), null, abo, null, false, false);
		// A period that ends at T0 stops before issue 1, which was released a day later.
		assertFalse(abo.hasDocAccess(d1));
	}

	@Test
	public void givesAccessThroughTemporaryFilters()
	{
		// Grants only issues of the BLG group and names its own product for them.
		DocAccessFilter supplements = new DocAccessFilter()
		{
			@Override
			public boolean hasDocAccess(PdfDocument doc)
			{
				return "BLG".equals(doc.getGroup().getShortName());
			}

			@Override
			public String[] getDocAccessProducts(PdfDocument doc)
			{
				return new String[]{ "free.supplement" };
			}
		};
		abo.addTmpDocAccess(supplements);
		// Adding the same filter twice still yields its product only once below.
		abo.addTmpDocAccess(supplements);

		assertTrue(abo.hasTmpDocAccess(supplement3));
		assertTrue(abo.hasDocAccess(supplement3));
		assertFalse(abo.hasDocAccess(d3));
		assertArrayEquals(new String[]{ "free.supplement" }, abo.getDocAccessProductsExcludingFilter(supplement3, null));
		// Excluding the filter itself leaves no product.
		assertArrayEquals(new String[0], abo.getDocAccessProductsExcludingFilter(supplement3, supplements));

		// A local grant adds access to one issue, and revoking it takes that access away again.
		abo.addLocalDocAccess(d3);
		assertTrue(abo.hasDocAccess(d3));
		abo.revokeLocalDocAccess(Arrays.asList(d3));
		assertFalse(abo.hasDocAccess(d3));
	}
}
