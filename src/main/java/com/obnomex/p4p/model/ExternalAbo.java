/*
 * Manages subscriptions verified by an external server, with a static registry holding at most one
 * valid abo per type id. The constructor restores the check state from the abo model's record and
 * registers the abo when the subclass accepts its part. check runs the subclass's performCheck and
 * then registers, saves or removes the abo. checkDueAbos runs check for registered abos whose
 * interval has passed. A record is Base64 of the last check time, last valid time and failure
 * count, followed by the subclass's data.
 */
package com.obnomex.p4p.model;

import android.util.Base64;

import com.obnomex.p4p.App;
import com.obnomex.p4p.Platform;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A subscription that the user holds with the publisher outside the stores and logs in to. The
 * valid ones are kept in a registry (getValidAbos), give access to issues like the abo model's
 * temporary filters and are stored in the abo model, each with its own record; a subclass writes
 * and reads its part of the record and checks itself with its server.
 * A valid abo is checked again after getCheckIntervalMillis; a failed check is retried after
 * getFailedToCheckRetryIntervalMillis, and the abo is dropped after more than
 * getFailedToCheckMaxRetryCount failures in a row or getMaxFailedCheckIntervalMillis without a
 * valid check.
 */
public abstract class ExternalAbo implements DocAccessFilter
{
	public enum EXT_ABO_STATUS { VALID, INVALID, FAILED_TO_CHECK }

	/** The abo model's record of the abo of type id is RECORD_ID_BASE + id. */
	public static final int RECORD_ID_BASE = 1000;

	/**
	 * Guarded by its own monitor; readers get copies.
	 */
	private static final List<ExternalAbo> sValidAbos = new ArrayList<ExternalAbo>();

	private final int mAboTypeId;
	private long mLastCheckMillis;
	private long mLastValidMillis;
	private int mFailedCount;

	public String mLastCheckErrorMessage;
	/** True while check() runs for a login that the user has just made. */
	protected boolean mTrackNewManualLoginEvent;

	/**
	 * @param failedOrNew false: the abo of this type is restored from its record (and valid), true:
	 *                    a new one that a check must make valid
	 */
	public ExternalAbo(int aboTypeId, boolean failedOrNew)
	{
		mAboTypeId = aboTypeId;
		// With failedOrNew true nothing is read, and the abo stays out of the registry until a
		// check returns VALID.
		String record = failedOrNew ? null : App.get().abo().getString(RECORD_ID_BASE + aboTypeId, null);
		if(record != null) {
			try
			{
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(Base64.decode(record, Base64.NO_WRAP)));
				mLastCheckMillis = in.readLong();
				mLastValidMillis = in.readLong();
				mFailedCount = in.readInt();
				// When deserialize returns false or the record is too short, the abo is not
				// registered.
				if(deserialize(in)) {
					register(this);
				}
			}
			catch(IOException e)
			{
				// an unreadable record gives no abo
			}
		}
	}

	protected abstract EXT_ABO_STATUS performCheck();

	protected abstract boolean serialize(DataOutput out) throws IOException;

	protected abstract boolean deserialize(DataInput in) throws IOException;

	protected abstract String getExternalAboUid();

	protected abstract Date getExpireDate();

	public abstract boolean hasDocAccess(PdfDocument doc);

	public abstract String[] getDocAccessProducts(PdfDocument doc);

	public String getLastCheckErrorMsg()
	{
		return mLastCheckErrorMessage;
	}

	public int getFailedToCheckMaxRetryCount()
	{
		return 3;
	}

	public int getFailedToCheckRetryIntervalMillis()
	{
		return 60 * 1000;
	}

	public long getCheckIntervalMillis()
	{
		// One day, 86,400,000 ms; the give-up limit below is seven days, 604,800,000 ms.
		return 24 * 3600 * 1000L;
	}

	public long getMaxFailedCheckIntervalMillis()
	{
		return 7 * 24 * 3600 * 1000L;
	}

	public static List<ExternalAbo> getValidAbos()
	{
		synchronized(sValidAbos) {
			return new ArrayList<ExternalAbo>(sValidAbos);
		}
	}

	/**
	 * Keeps the abo as the valid one of its type.
	 */
	private static void register(ExternalAbo abo)
	{
		synchronized(sValidAbos) {
			// Walks backwards so that removing by index skips no element; the new abo goes last.
			for(int i = sValidAbos.size() - 1; i >= 0; i--) {
				if(sValidAbos.get(i).mAboTypeId == abo.mAboTypeId) {
					sValidAbos.remove(i);
				}
			}
			sValidAbos.add(abo);
		}
	}

	/**
	 * Checks the abo with its server (blocking) and applies the result: a valid abo is kept and
	 * stored, an invalid one removed; a failed check keeps a kept abo until it has failed too often
	 * or too long.
	 */
	public EXT_ABO_STATUS check()
	{
		EXT_ABO_STATUS status = performCheck();
		long now = App.get().getTimestampMillis();
		// Set on every outcome, so the next due time is counted from this check.
		mLastCheckMillis = now;
		if(status == EXT_ABO_STATUS.VALID) {
			mFailedCount = 0;
			mLastValidMillis = now;
			register(this);
			save();
			App.get().fireDocAccessUpdated();
		}
		else if(status == EXT_ABO_STATUS.INVALID) {
			remove();
		}
		else if(getValidAbos().contains(this)) {
			mFailedCount++;
			// With the defaults, the fourth failure in a row removes the abo (4 > 3), as does any
			// failure more than seven days after the last valid check; earlier failures save the
			// raised count.
			if(mFailedCount > getFailedToCheckMaxRetryCount() || now - mLastValidMillis > getMaxFailedCheckIntervalMillis()) {
				remove();
			}
			else {
				save();
			}
		}
		return status;
	}

	/**
	 * Runs check() for a login that the user has just made.
	 */
	public EXT_ABO_STATUS checkNewLogin()
	{
		mTrackNewManualLoginEvent = true;
		try
		{
			return check();
		}
		finally
		{
			mTrackNewManualLoginEvent = false;
		}
	}

	/**
	 * Checks each valid abo whose check is due (blocking).
	 */
	public static void checkDueAbos()
	{
		long now = App.get().getTimestampMillis();
		for(ExternalAbo abo : getValidAbos()) {
			// After a failure the shorter interval applies: a check that failed at time t is due
			// again at t + 60,000 ms instead of a day later.
			long interval = abo.mFailedCount > 0 ? abo.getFailedToCheckRetryIntervalMillis() : abo.getCheckIntervalMillis();
			if(now - abo.mLastCheckMillis >= interval) {
				abo.check();
			}
		}
	}

	private void save()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// The write order must match the reads in the constructor; when serialize returns
			// false, nothing is stored.
			out.writeLong(mLastCheckMillis);
			out.writeLong(mLastValidMillis);
			out.writeInt(mFailedCount);
			if(serialize(out)) {
				out.flush();
				AboModel store = App.get().abo();
				store.setString(RECORD_ID_BASE + mAboTypeId, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
				store.save();
			}
		}
		catch(IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Drops the abo from the registry and, when it was the registered one, the stored record of its type.
	 */
	public void remove()
	{
		boolean registered;
		synchronized(sValidAbos) {
			registered = sValidAbos.remove(this);
		}
		AboModel store = App.get().abo();
		// Removing an abo that is not the registered one leaves its type's record alone; listeners
		// are told in either case.
		if(registered && store.isSetString(RECORD_ID_BASE + mAboTypeId)) {
			store.setString(RECORD_ID_BASE + mAboTypeId, null);
			store.save();
		}
		App.get().fireDocAccessUpdated();
	}

	public void logout()
	{
		remove();
	}

	/**
	 * Tells the platform (blocking) that the user has, or no longer has, the external abo of the groups.
	 */
	public static void reportAboStatusToP4P(int[] groupIds, String productName, boolean active)
	{
		Platform.reportExtAboStatus(groupIds, productName, active);
	}
}
