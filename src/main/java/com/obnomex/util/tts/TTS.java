/*
 * Wraps one TextToSpeech engine: the constructor starts it, and the init callback sets the
 * language and attaches a progress listener before posting the ready event. At most one
 * Synthetizer is current. It splits its text into chunks the engine accepts and queues them under
 * ids built from its own id and each chunk's index. Progress forwards engine callbacks to
 * whichever Synthetizer is current, and that Synthetizer uses the last chunk's id to detect the
 * end of playback.
 */
package com.obnomex.util.tts;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.obnomex.events.EV;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reads texts aloud with Android's TextToSpeech. build() starts the engine and posts "evTtsInitDone"
 * with the TTS, or with null when the engine or the language is missing. A Synthetizer reads one
 * text and posts "evTtsSynthetizerPlaybackStarted" and "...Stopped".
 */
public class TTS
{
    public static final String EV_TTS_INIT_DONE = "evTtsInitDone";
    public static final String EV_PLAYBACK_STARTED = "evTtsSynthetizerPlaybackStarted";
    public static final String EV_PLAYBACK_STOPPED = "evTtsSynthetizerPlaybackStopped";

    public static class Builder
    {
        protected final Context mCtx;
        protected final String mLang;

        protected Builder(Context ctx, String lang)
        {
            // Keeps the application context, so the engine does not hold a short-lived context
            // such as an Activity.
            mCtx = ctx.getApplicationContext();
            mLang = lang;
        }

        public TTS build()
        {
            return new TTS(mCtx, localeFor(mLang));
        }
    }

    /** lang is an ISO 639 code of two or three letters, such as "DEU". */
    public static Builder newBuilder(Context ctx, String lang)
    {
        return new Builder(ctx, lang);
    }

    static Locale localeFor(String lang)
    {
        // Matches a three-letter code such as "DEU" against each locale's ISO 3 language and
        // returns its two-letter form, here "de".
        for (Locale l : Locale.getAvailableLocales())
        {
            try
            {
                // getISO3Language() can throw MissingResourceException; the catch skips that
                // locale.
                if (l.getISO3Language().equalsIgnoreCase(lang))
                    return new Locale(l.getLanguage());
            }
            catch (Exception ignored)
            {
            }
        }
        // With no match, the code itself is used in lower case, which suits two-letter codes such
        // as "en".
        return new Locale(lang.toLowerCase(Locale.ROOT));
    }

    protected TextToSpeech mEngine;
    protected Synthetizer mCurrent;

    protected TTS(Context ctx, final Locale locale)
    {
        mEngine = new TextToSpeech(ctx, new TextToSpeech.OnInitListener()
        {
            @Override
            public void onInit(int status)
            {
                // setLanguage() returns LANG_AVAILABLE or higher for a usable language; missing
                // data or an unsupported language gives negative values, and then the event
                // carries null.
                boolean ok = status == TextToSpeech.SUCCESS && mEngine.setLanguage(locale) >= TextToSpeech.LANG_AVAILABLE;
                if (ok)
                    mEngine.setOnUtteranceProgressListener(new Progress());
                EV.post(EV_TTS_INIT_DONE, ok ? TTS.this : null);
            }
        });
    }

    public Synthetizer getCurrentSynthetizer()
    {
        return mCurrent;
    }

    /** Replaces the current synthetizer by one for this text. */
    public void newSynthetizer(String text, String id)
    {
        // Stopping the old synthetizer first posts its stopped event and clears its queued chunks
        // from the engine.
        releaseSynthetizer();
        mCurrent = new Synthetizer(text, id);
    }

    public void releaseSynthetizer()
    {
        if (mCurrent != null)
            mCurrent.stop();
        mCurrent = null;
    }

    public void release()
    {
        // The engine cannot be used afterwards; a new TTS has to be built.
        mEngine.shutdown();
    }

    public class Synthetizer
    {
        protected final List<String> mParts = new ArrayList<>();
        protected final String mId;
        protected volatile boolean mPlaying;

        protected Synthetizer(String text, String id)
        {
            mId = id;
            // the engine takes a limited length at a time: split at blanks
            int max = TextToSpeech.getMaxSpeechInputLength() - 1;
            String rest = text == null ? "" : text;
            // Example with max 10 and "aaaa bbbb cccc": the last blank at or before index 10 is at
            // 9, which gives "aaaa bbbb" and then the trimmed rest "cccc".
            while (rest.length() > max)
            {
                int cut = rest.lastIndexOf(' ', max);
                // With no blank after the first character, the chunk is cut hard at max rather
                // than producing an empty chunk.
                if (cut <= 0)
                    cut = max;
                mParts.add(rest.substring(0, cut));
                rest = rest.substring(cut).trim();
            }
            // The remainder is always added, so a null or empty text still yields one chunk and
            // the last index exists.
            mParts.add(rest);
        }

        public boolean isPlaying()
        {
            return mPlaying;
        }

        /** Reads the text from its start. */
        public void play()
        {
            // Clears whatever the engine still has queued, so play() restarts from the first
            // chunk.
            mEngine.stop();
            for (int i = 0; i < mParts.size(); i++)
                mEngine.speak(mParts.get(i), TextToSpeech.QUEUE_ADD, null, mId + "#" + i);
            mPlaying = true;
            EV.post(EV_PLAYBACK_STARTED, this);
        }

        public void stop()
        {
            // Only a playing synthetizer posts the stopped event, so calling stop() after a
            // natural end, or calling it twice, posts the event only once.
            if (!mPlaying)
                return;
            mPlaying = false;
            mEngine.stop();
            EV.post(EV_PLAYBACK_STOPPED, this);
        }

        void onPartDone(String utteranceId)
        {
            // Only the last chunk's completion ends playback. With 3 chunks and id "a", only "a#2"
            // posts the stopped event.
            if (mPlaying && utteranceId.equals(mId + "#" + (mParts.size() - 1)))
            {
                mPlaying = false;
                EV.post(EV_PLAYBACK_STOPPED, this);
            }
        }
    }

    private class Progress extends UtteranceProgressListener
    {
        @Override
        public void onStart(String utteranceId)
        {
        }

        @Override
        public void onDone(String utteranceId)
        {
            // Copied into a local so the null check and the call use the same synthetizer even if
            // mCurrent is replaced meanwhile.
            Synthetizer s = mCurrent;
            if (s != null)
                s.onPartDone(utteranceId);
        }

        @Override
        public void onError(String utteranceId)
        {
            // An error in any chunk stops the whole text and posts the stopped event.
            Synthetizer s = mCurrent;
            if (s != null)
                s.stop();
        }
    }
}
