/*
 * Plays the cowboy game's sound effects and spoken lines through a SoundPool, placing each sound
 * relative to the listener. On construction, a background thread copies the bundled WAV assets
 * into the cache and loads them, a saved custom voice is loaded if present, and text-to-speech
 * starts; once it reports, prepareSpeech picks an offline voice and renders greeting and defeat
 * lines to cache files, each loaded when it finishes. Each frame, update drains the game's queued
 * sound events, picks the best loaded sample for each, starts it, and re-levels every stream still
 * playing. The sample maps and the active list are shared by the loader thread, speech and import
 * callbacks and the frame caller, so the methods that touch them synchronize on this object.
 */
package ir.valvaro.ar;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaMetadataRetriever;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Consumer;

final class CowboyAudio {
    /**
     * update draws a greeting index from FA.length and uses it for EN too, so the two greeting
     * arrays must stay the same length; the ten-entry death arrays match the defeat0–defeat9 files
     * rendered in prepareSpeech.
     */
    private static final String[] FA = {"هی کابوی!", "سلام کلانتر!", "دست‌ها بالا رفیق!", "خوش اومدی کابوی!", "وقت دوئله!", "پیدات کردم رفیق!"};
    private static final String[] DEATH_FA = {"زدی کابوی!", "کلاهم رو نزن!", "آخ کابوی!", "من دیگه رفتم!", "چه تیری زدی!", "افتادم!", "این بار تو بردی!", "وای رفیق!", "آخ چکمه‌هام!", "تسلیمم!"};
    private static final String[] EN = {"Hey, cowboy!", "Howdy, sheriff!", "Hands up, partner!", "Howdy, cowboy!", "Time for a showdown!", "Found you, partner!"};
    private static final String[] DEATH_EN = {"You got me, partner!", "Not my hat!", "Oh, cowboy!", "I am out!", "That was a good shot!", "Down I go!", "You win this time!", "Whoa, partner!", "Ah, my boots!", "I surrender!"};

    private final Context context;
    private final SoundPool pool;
    private TextToSpeech tts;
    /**
     * Holds the sample ids SoundPool reported as decoded. ids gets its entry as soon as a load is
     * queued, so update plays a key only once its id also appears here.
     */
    private final Set<Integer> loaded = new HashSet<>();
    private final Map<String, Integer> ids = new HashMap<>();
    private final Map<String, Float> durations = new HashMap<>();
    /**
     * Streams started by update, kept until their estimated end time so their volume can follow
     * the listener.
     */
    private final ArrayList<Playing> active = new ArrayList<>();
    private final Random random = new Random();
    private boolean paused = true;
    private volatile boolean muted;
    private volatile boolean closed;
    /**
     * Previous greeting index, used so two greetings in a row differ.
     */
    private int lastPhrase = -1;
    private volatile String speechStatus = "صداهای بازی آماده می‌شوند";

    CowboyAudio(Context source) {
        context = source.getApplicationContext();
        pool = new SoundPool.Builder().setMaxStreams(12)
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).build();
        // Status 0 means the sample decoded. The closed check keeps completions that arrive after
        // release from being recorded.
        pool.setOnLoadCompleteListener((soundPool, sample, status) -> {
            synchronized (CowboyAudio.this) {
                if (!closed && status == 0) loaded.add(sample);
            }
        });
        // The initial text is captured so the loader thread can tell whether speech setup has
        // already replaced it.
        String waiting = speechStatus;
        new Thread(() -> {
            for (int i = 0; i < 10; i++) asset(String.format(Locale.US, "death%02d", i));
            for (int i = 0; i < 4; i++) asset("call" + i);
            for (String name : new String[]{"shot", "land", "hit", "crow", "explosion"}) asset(name);
            // Speech setup may already have reported its result, which stays.
            if (!closed && speechStatus.equals(waiting)) speechStatus = "افکت‌ها آماده · گفتار در حال بررسی";
        }, "cowboy-audio").start();
        File custom = new File(context.getFilesDir(), "cowboy-custom-voice");
        if (custom.isFile()) load("custom", custom);
        // The init callback is posted to the main looper, so prepareSpeech runs on the main
        // thread.
        tts = new TextToSpeech(context, status -> new Handler(Looper.getMainLooper()).post(() -> prepareSpeech(status)));
    }

    /**
     * Copies assets/audio/<name>.wav into the cache so it can be loaded by path. On any read or
     * write failure the name is skipped, gets no id, and update silently plays nothing for it.
     */
    private void asset(String name) {
        File file = new File(context.getCacheDir(), "cowboy-v040-" + name + ".wav");
        try (InputStream input = context.getAssets().open("audio/" + name + ".wav");
             FileOutputStream output = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192]; int count;
            while ((count = input.read(buffer)) > 0) output.write(buffer, 0, count);
        } catch (IOException ignored) { return; }
        load(name, file);
    }

    /**
     * Synchronized because the loader thread, speech callbacks, the import thread and the
     * constructor all call it. The duration is stored in seconds, e.g. a value of "1450" becomes
     * 1.45f; if metadata fails, no duration is kept and update falls back to its defaults.
     */
    private synchronized void load(String name, File file) {
        if (closed) return;
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(file.getAbsolutePath());
                String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (value != null) durations.put(name, Float.parseFloat(value) / 1000.0f);
            } finally { retriever.release(); }
        } catch (Exception ignored) {}
        int id = pool.load(file.getAbsolutePath(), 1);
        // An id of 0 means the load was rejected, so no key is recorded. A sample loaded before
        // under the same name, such as an earlier custom voice, is unloaded.
        if (id != 0) {
            Integer old = ids.put(name, id);
            if (old != null) pool.unload(old);
        }
    }

    /**
     * Prefers an English voice and only then Persian, taking within a language the first voice the
     * set yields that needs no network.
     */
    private void prepareSpeech(int status) {
        if (closed || tts == null) return;
        if (status != TextToSpeech.SUCCESS) { speechStatus = "گفتار آفلاین موجود نیست؛ افکت‌ها فعال‌اند"; return; }
        try {
            Set<Voice> voices = tts.getVoices();
            Voice selected = null;
            if (voices != null) {
                for (String language : new String[]{"en", "fa"}) {
                    for (Voice voice : voices) {
                        if (!voice.isNetworkConnectionRequired() && voice.getLocale().getLanguage().equals(language)) {
                            selected = voice; break;
                        }
                    }
                    if (selected != null) break;
                }
            }
            if (selected == null) { speechStatus = "گفتار آفلاین نصب نیست؛ افکت‌ها فعال‌اند"; return; }
            // Decides both which text arrays are spoken and which status message is shown once
            // lines are ready.
            boolean persian = selected.getLocale().getLanguage().equals("fa");
            if (tts.setVoice(selected) != TextToSpeech.SUCCESS) { speechStatus = "صدای آفلاین فعال نشد؛ افکت‌ها فعال‌اند"; return; }
            tts.setSpeechRate(0.92f);
            tts.setPitch(0.94f);
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override public void onStart(String utteranceId) {}
                @Override public void onDone(String utteranceId) {
                    if (closed) return;
                    // The utterance id is the file's key, so each finished file loads under the
                    // same name update looks up.
                    load(utteranceId, new File(context.getCacheDir(), "cowboy-v040-" + utteranceId + ".wav"));
                    speechStatus = persian ? "جمله‌های کابویی فارسی" : "جمله‌های کابویی انگلیسی";
                }
                @Override public void onError(String utteranceId) {
                    speechStatus = "گفتار دستگاه آماده نشد؛ افکت‌ها فعال‌اند";
                }
            });
            // Renders 16 files: i from 0 to 5 gives phrase0–phrase5 from the greeting arrays, and
            // i from 6 to 15 gives defeat0–defeat9; e.g. i = 8 writes "defeat2" from index 2 of
            // the death array.
            for (int i = 0; i < FA.length + 10; i++) {
                String name = i < FA.length ? "phrase" + i : "defeat" + (i - FA.length);
                File target = new File(context.getCacheDir(), "cowboy-v040-" + name + ".wav");
                Bundle params = new Bundle();
                tts.synthesizeToFile(i < FA.length ? persian ? FA[i] : EN[i] : persian ? DEATH_FA[i - FA.length] : DEATH_EN[i - FA.length], params, target, name);
            }
        } catch (RuntimeException error) { speechStatus = "گفتار دستگاه آماده نشد؛ افکت‌ها فعال‌اند"; }
    }

    /**
     * Runs on its own thread and reports through result on that thread. The picked content is
     * copied to a temporary cache file, checked, then copied to app storage and loaded as
     * "custom", which update prefers for every spoken line. Any failure reports the guidance
     * message, and the temporary file is always deleted.
     */
    void importVoice(Uri uri, Consumer<String> result) {
        new Thread(() -> {
            File temporary = new File(context.getCacheDir(), "cowboy-voice-import");
            try {
                try (InputStream input = context.getContentResolver().openInputStream(uri);
                     FileOutputStream output = new FileOutputStream(temporary)) {
                    if (input == null) throw new IOException();
                    byte[] buffer = new byte[8192]; int count, total = 0;
                    while ((count = input.read(buffer)) > 0) {
                        total += count;
                        // Stops as soon as the running total passes 5,242,880 bytes, so oversized
                        // files are not copied in full.
                        if (total > 5 * 1024 * 1024) throw new IOException();
                        output.write(buffer, 0, count);
                    }
                }
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(temporary.getAbsolutePath());
                    // A file without duration metadata makes parseLong throw, which ends in the
                    // same rejection message as a bad length.
                    long duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                    if (duration < 200 || duration > 4000) throw new IOException();
                } finally { retriever.release(); }
                File target = new File(context.getFilesDir(), "cowboy-custom-voice");
                try (InputStream input = new FileInputStream(temporary);
                     FileOutputStream output = new FileOutputStream(target)) {
                    byte[] buffer = new byte[8192]; int count;
                    while ((count = input.read(buffer)) > 0) output.write(buffer, 0, count);
                }
                load("custom", target);
                result.accept("صدای انتخابی ذخیره شد؛ هنگام حرف‌زدن کابوی پخش می‌شود.");
            } catch (Exception error) {
                result.accept("یک فایل صوتی قابل پخش، ۰٫۲ تا ۴ ثانیه و کمتر از ۵ مگابایت انتخاب کن.");
            } finally { temporary.delete(); }
        }, "cowboy-voice-import").start();
    }

    boolean muted() { return muted; }
    String status() { return speechStatus; }
    /**
     * Turning mute on also cuts every stream already playing.
     */
    synchronized void mute(boolean value) { muted = value; if (value) stop(); }
    synchronized void pause() { paused = true; stop(); }

    private void stop() {
        for (Playing voice : active) pool.stop(voice.stream);
        active.clear();
    }

    /**
     * Called each frame. While not running or muted, queued events are discarded rather than kept
     * for later.
     */
    synchronized void update(CowboyGame game, float[] position, float[] forward, boolean running) {
        if (closed) return;
        paused = !running;
        if (!running || muted) { stop(); game.sounds.clear(); return; }
        long now = SystemClock.uptimeMillis();
        for (CowboyGame.SoundEvent event : game.sounds) {
            boolean speaking = event.kind == CowboyGame.VOICE;
            // Kinds below 10 are death sounds indexed by kind, e.g. kind 3 maps to "death03"; any
            // kind not named here plays "shot".
            String key = event.kind < 10 ? String.format(Locale.US, "death%02d", event.kind)
                    : event.kind == CowboyGame.LAND ? "land" : event.kind == CowboyGame.PLAYER_HIT ? "hit"
                    : event.kind == CowboyGame.CROW ? "crow" : event.kind == CowboyGame.EXPLOSION ? "explosion" : "shot";
            // A synthesized defeat line replaces the bundled death sound once it has loaded.
            if (event.kind < 10 && ids.containsKey("defeat" + event.kind) && loaded.contains(ids.get("defeat" + event.kind))) key = "defeat" + event.kind;
            if (speaking) {
                // Avoids a repeat: with six phrases and lastPhrase 5, drawing 5 gives (5 + 1) % 6
                // = 0.
                int phrase = random.nextInt(FA.length);
                if (phrase == lastPhrase) phrase = (phrase + 1) % FA.length;
                lastPhrase = phrase;
                key = "phrase" + phrase;
                // Without the synthesized phrase, the call sample for the enemy's style is used; a
                // style with no matching call asset leaves a key with no id, and the event is
                // skipped below.
                if (!ids.containsKey(key) || !loaded.contains(ids.get(key))) key = "call" + event.style;
                if (ids.containsKey("custom") && loaded.contains(ids.get("custom"))) key = "custom";
            }
            Integer id = ids.get(key);
            if (id == null || !loaded.contains(id)) continue;
            // A death sound stops any voice this same enemy is still playing, so it does not keep
            // talking over its defeat.
            if (event.kind < 10) {
                for (Iterator<Playing> iterator = active.iterator(); iterator.hasNext(); ) {
                    Playing old = iterator.next();
                    if (old.actor == event.actor && old.voice) {
                        pool.stop(old.stream);
                        iterator.remove();
                    }
                }
            }
            Playing sound = new Playing();
            sound.actor = event.actor; sound.x = event.x; sound.y = event.y; sound.z = event.z;
            // Events with no enemy, other than crows and explosions, play centred at a fixed level
            // with no distance or occlusion.
            sound.local = event.actor == null && event.kind != CowboyGame.CROW && event.kind != CowboyGame.EXPLOSION;
            sound.voice = speaking;
            sound.base = event.kind < 10 ? 0.95f : speaking ? 0.75f : event.kind == CowboyGame.LAND ? 0.30f : 0.50f;
            // Enemy styles cycle through four playback rates. A faster rate shortens the sound,
            // e.g. a 1.2 s sample at 1.05 lasts about 1.14 s.
            float pitch = event.actor == null ? 1f : new float[]{0.98f, 0.95f, 1.02f, 1.05f}[event.style % 4];
            // Without a known duration: 1.5 s for speech, 1.3 s for death sounds, 0.3 s otherwise.
            float duration = durations.containsKey(key) ? durations.get(key) / pitch : speaking ? 1.5f : event.kind < 10 ? 1.3f : 0.3f;
            sound.until = now + (long) (duration * 1000f);
            float[] gain = levels(sound, position, forward, game.room);
            // Priorities 3 for deaths, 2 for effects and 1 for voices decide which streams
            // SoundPool drops once its twelve streams are in use.
            sound.stream = pool.play(id, gain[0], gain[1], event.kind < 10 ? 3 : speaking ? 1 : 2, 0, pitch);
            if (sound.stream != 0) {
                active.add(sound);
                // Sets how many seconds the enemy counts as talking.
                if (speaking && event.actor != null) event.actor.talking = duration;
            }
        }
        game.sounds.clear();
        // Streams are dropped by their estimated end time; the rest are re-levelled for the
        // listener's new position and facing.
        for (Iterator<Playing> iterator = active.iterator(); iterator.hasNext(); ) {
            Playing sound = iterator.next();
            if (now >= sound.until) { iterator.remove(); continue; }
            float[] gain = levels(sound, position, forward, game.room);
            pool.setVolume(sound.stream, gain[0], gain[1]);
        }
    }

    private float[] levels(Playing sound, float[] position, float[] forward, RoomLayout room) {
        // 0.707 on each channel is about 1/√2, so the two channels together carry the power of
        // base.
        if (sound.local) return new float[]{sound.base * 0.707f, sound.base * 0.707f};
        // An enemy's sound tracks its current position, raised to 0.68 of its model height.
        float[] source = sound.actor == null ? new float[]{sound.x, sound.y, sound.z}
                : new float[]{sound.actor.x, sound.actor.y + CowboyModel.height(sound.actor.skin) * 0.68f, sound.actor.z};
        // Whether the room blocks the straight path goes to SpatialSound.gain, and both channels
        // are then scaled by base.
        float[] result = SpatialSound.gain(source, position, forward, room.blocked(position, source));
        result[0] *= sound.base; result[1] *= sound.base;
        return result;
    }

    /**
     * Only the first call has effect. Setting closed first makes later load calls, load
     * completions and speech callbacks do nothing, and a null tts makes prepareSpeech return.
     */
    synchronized void release() {
        if (closed) return;
        closed = true;
        stop();
        pool.release();
        if (tts != null) { tts.stop(); tts.shutdown(); tts = null; }
    }

    /**
     * One started stream: its position source, base level, whether it is a voice, and when it is
     * expected to end.
     */
    private static final class Playing {
        int stream; long until; float x, y, z; float base; CowboyGame.Enemy actor;
        boolean local, voice;
    }
}
