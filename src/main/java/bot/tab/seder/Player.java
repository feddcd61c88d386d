package bot.tab.seder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

/** The play state machine: queue, shuffle, repeat, sleep and what happens
 *  when a track ends. The state is saved to and restored from a JSON file.
 *  Sound goes through whatever sits in OUT; without one, a stand-in output
 *  keeps time instead. */
final class Player {
  /** The audio output; when null, a stand-in is used. */
  static volatile Music.Out OUT;

  static Player current;

  final Core c;
  final List<String> q = new ArrayList<String>();
  /** The queue in the order the user arranged it, so that turning shuffle
   *  off can put that order back. */
  final List<String> orig = new ArrayList<String>();
  int idx = -1;
  boolean shuffle;
  int repeat; // 0 off, 1 all, 2 one
  float speed = 1f;
  long sleepAt; // ms epoch; 0 = off
  boolean sleepEnd; // pause when the current song ends, not at a time
  long ver; // bumps when the queue changes
  long lastSave;

  volatile String lastError = "";

  boolean loaded; // whether cur() is open in the output
  long resumePos; // where to resume while nothing is loaded

  Player(Core c) { this.c = c; }

  /** The live Player for this library. Switching to another library stops
   *  the old one and restores the new one's last save. */
  static synchronized Player get(Core core) {
    // Comparing by reference first skips equals when both cores share the same directory object. A
    // different library stops the old output before the new Player restores its save.
    if (current == null || (current.c.dataDir != core.dataDir && !current.c.dataDir.equals(core.dataDir))) {
      if (current != null) current.out().stop();
      current = new Player(core);
      current.restore();
    }
    return current;
  }

  Music.Out fake; // stand-in output used when OUT is unset

  Music.Out out() {
    Music.Out o = OUT;
    if (o != null) return o;
    if (fake == null) fake = new FakeOut(this);
    return fake;
  }

  String cur() {
    return idx >= 0 && idx < q.size() ? q.get(idx) : null;
  }

  /** The index that comes after the current one, or -1 if there is none,
   *  without moving. auto is true when the song ended by itself. */
  int nextIndex(boolean auto) {
    if (q.isEmpty()) return -1;
    // Repeat-one only replays when the song ended by itself. A user skip still moves on.
    if (auto && repeat == 2) return idx;
    if (idx + 1 < q.size()) return idx + 1;
    // At the end of the queue, repeat-all wraps to 0. So does a user skip under repeat-one.
    // Otherwise there is no next song.
    return repeat == 1 || (!auto && repeat == 2) ? 0 : -1;
  }

  /** Shuffles the list, moving the entry at keep (if valid) to the front. */
  static void shuffleKeep(List<String> q, int keep, Random r) {
    if (q.isEmpty()) return;
    // The kept entry is taken out before shuffling and put back at index 0, so the playing song
    // stays first.
    String played = (keep >= 0 && keep < q.size()) ? q.remove(keep) : null;
    Collections.shuffle(q, r);
    if (played != null) q.add(0, played);
  }

  synchronized void setQueue(List<String> songs, int startAt, boolean shuffleOn) {
    q.clear();
    orig.clear();
    for (String s : songs) {
      if (s == null || s.isEmpty()) continue;
      q.add(s);
      orig.add(s);
    }
    // startAt is clamped to the queue, so 7 with five songs gives 4 and -3 gives 0.
    idx = q.isEmpty() ? -1 : Math.max(0, Math.min(q.size() - 1, startAt));
    shuffle = shuffleOn;
    if (shuffle) {
      // A negative startAt with shuffle on starts from a random song. Math.max(1, ...) keeps
      // nextInt's bound positive, because nextInt(0) throws.
      if (startAt < 0) idx = new Random().nextInt(Math.max(1, q.size()));
      shuffleKeep(q, idx, new Random());
      idx = q.isEmpty() ? -1 : 0;
    }
    ver++;
  }

  synchronized void setShuffle(boolean on) {
    if (on == shuffle) return;
    String playing = cur();
    shuffle = on;
    if (on) {
      shuffleKeep(q, idx, new Random());
      idx = q.isEmpty() ? -1 : 0;
    } else {
      q.clear();
      q.addAll(orig);
      // If the playing song is missing from orig, indexOf gives -1 and idx falls back to 0. With
      // duplicates, the first copy wins.
      idx = playing != null ? Math.max(0, q.indexOf(playing)) : -1;
    }
    ver++;
    nextHint();
  }

  synchronized void addNext(List<String> songs, boolean atEnd) {
    if (q.isEmpty()) {
      // This also resets shuffle to false and drops null or empty paths.
      setQueue(songs, 0, false);
      return;
    }
    int at = atEnd ? q.size() : idx + 1;
    q.addAll(at, songs);
    // "Next" follows the song the user is actually on, which in a shuffled
    // queue is rarely the one at idx+1 in the original order.
    String playing = cur();
    int oat = playing == null ? orig.size() : orig.indexOf(playing);
    // When the playing song can't be found in orig, the songs are appended instead.
    orig.addAll(atEnd || oat < 0 ? orig.size() : oat + 1, songs);
    ver++;
    nextHint();
  }

  synchronized void move(int from, int to) {
    if (from < 0 || to < 0 || from >= q.size() || to >= q.size() || from == to) return;
    String n = q.remove(from);
    q.add(to, n);
    // This keeps idx on the same song. With idx 2 and a move from 0 to 4, the playing song slides
    // left to idx 1.
    if (idx == from) idx = to;
    else if (from < idx && to >= idx) idx--;
    else if (from > idx && to <= idx) idx++;
    // Reordering rewrites what the playlist is, so the original order
    // follows it. Otherwise switching shuffle off after dragging things
    // about would throw the edit away.
    if (!this.shuffle) {
      orig.clear();
      orig.addAll(q);
    }
    ver++;
    nextHint();
  }

  synchronized void removeAt(int i) {
    if (i < 0 || i >= q.size()) return;
    String gone = q.remove(i);
    // Only one copy is removed from orig, the last one, even if the queue held duplicates.
    int o = orig.lastIndexOf(gone);
    if (o >= 0) orig.remove(o);
    if (q.isEmpty()) {
      idx = -1;
      out().stop();
      loaded = false;
    } else if (i < idx) idx--;
    else if (i == idx) {
      // Removing the playing song plays whatever slides into its place.
      if (idx >= q.size()) idx = 0;
      // The next song keeps the output's current play or pause state.
      open(out().playing(), 0);
    }
    ver++;
    nextHint();
  }

  /** Opens cur() at pos, playing it if autoPlay is set. */
  synchronized void open(boolean autoPlay, long pos) {
    String track = cur();
    if (track == null) {
      loaded = false;
      return;
    }
    try {
      out().open(track, pos, autoPlay);
      out().speed(speed);
      loaded = true;
      // Once loaded, the output's position is the source of truth, so the fallback is cleared.
      resumePos = 0;
      // Only a song that actually starts playing counts as played.
      if (autoPlay) counted(track);
    } catch (Exception e) {
      loaded = false;
      // The message is reported by state() and cleared at the start of the next request.
      lastError = "Can't play " + new File(track).getName();
    }
    meta();
    nextHint();
    save();
  }

  /** Records a play of path. */
  void counted(String path) {
    try {
      Music.played(c, path);
    } catch (Exception e) {
      // Keeping count must never stop anything from playing.
    }
  }

  /** Passes the current song's details, play state and position to the
   *  output, reading the file's tags when the library doesn't know it. */
  void meta() {
    String track = cur();
    Music.Song song = track == null ? null : Music.song(c, track);
    if (song == null && track != null) {
      song = new Music.Song();
      song.path = track;
      Tags.Info t = Tags.read(new File(track), false);
      song.title = t.title;
      song.artist = t.artist;
      song.album = t.album;
      song.albumArtist = t.albumArtist;
      song.genre = "";
      song.dur = t.durMs;
    }
    try {
      out().meta(song, out().playing(), out().pos());
    } catch (Exception e) {
      // Best effort
    }
  }

  /** Tells the output what to play after this song and how long to
   *  crossfade. Empty when there is no other next song, or when neither
   *  crossfade nor gapless is on. */
  void nextHint() {
    try {
      int ni = nextIndex(true);
      Map<String, Object> eq = Music.eq(c);
      int secs = (int) Json.l(eq, "crossfade", 0);
      // ni != idx leaves the hint empty under repeat-one, where the next song is the same one.
      // Gapless defaults to on.
      boolean live = ni >= 0 && ni != idx && (secs > 0 || Json.b(eq, "gapless", true));
      // Crossfade is stored in seconds and passed in ms, so 4 becomes 4000.
      out().next(live ? q.get(ni) : "", secs * 1000);
    } catch (Exception e) {
      // Best effort
    }
  }

  synchronized void toggle() {
    if (cur() == null) return;
    if (!loaded) open(true, resumePos);
    else if (out().playing()) out().pause();
    else {
      // Resuming clears a sleep timer that has already run out.
      if (sleepAt > 0 && sleepAt < System.currentTimeMillis()) sleepAt = 0;
      out().play();
    }
    meta();
    save();
  }

  synchronized void next(boolean userWants) {
    int ni = nextIndex(!userWants);
    // With nothing next, the first song is loaded paused at 0. If the queue is empty, cur() is
    // null and open only marks it unloaded.
    if (ni < 0) {
      idx = 0;
      open(false, 0);
      return;
    }
    idx = ni;
    open(true, 0);
  }

  synchronized void prev() {
    if (cur() == null) return;
    // Three seconds in, "previous" means start this one over - the queue
    // position only moves when you are near enough the start that you
    // presumably meant the last song.
    if (loaded && out().pos() > 3000) {
      out().seek(0);
      meta();
      return;
    }
    // At index 0 with repeat off, this restarts the same song.
    if (idx > 0) idx--;
    else if (repeat == 1) idx = q.size() - 1;
    open(true, 0);
  }

  /** Called by the output when the song has ended. */
  synchronized void ended() {
    if (sleepEnd) {
      sleepEnd = false;
      // Sleep-at-end loads the next song paused instead of playing it.
      int ni = nextIndex(true);
      if (ni >= 0) {
        idx = ni;
        open(false, 0);
      } else out().pause();
      meta();
      return;
    }
    int ni = nextIndex(true);
    if (ni < 0) {
      idx = 0;
      open(false, 0);
      return;
    }
    idx = ni;
    open(true, 0);
  }

  /** The output already opened the next song itself (gapless); move our
   *  idea of where we are to match. */
  synchronized void advanced() {
    if (sleepEnd) {
      // Sleep-at-end caught the boundary too - stop here.
      sleepEnd = false;
      out().pause();
    }
    int ni = nextIndex(true);
    // If there is no next index, idx stays where it was.
    if (ni >= 0) idx = ni;
    String track = cur();
    if (track != null) counted(track);
    ver++;
    meta();
    nextHint();
    save();
  }

  /** Keeps sleep honest and the saved position fresh. */
  synchronized void tick() {
    if (sleepAt > 0 && System.currentTimeMillis() >= sleepAt) {
      sleepAt = 0;
      if (out().playing()) out().pause();
      meta();
      save();
    }
    // While playing, the position is saved at most every 5 seconds.
    if (out().playing() && System.currentTimeMillis() - lastSave > 5000) save();
  }

  void applyEq(Map<String, Object> eq) {
    try {
      out().effects(eq);
      speed = (float) Editor.num(eq.get("speed"));
      // A zero or negative speed from the settings falls back to normal speed.
      if (speed <= 0) speed = 1f;
      out().speed(speed);
    } catch (Exception e) {
      // Best effort
    }
    nextHint();
  }

  /* ---- persistence ---- */

  File stateFile() {
    return new File(Music.dir(c), "state.json");
  }

  synchronized void save() {
    lastSave = System.currentTimeMillis();
    try {
      // The lists are copied so the writer never sees later edits. The position comes from the
      // output only when a song is loaded.
      FileMgr.writeText(stateFile(), Json.str(Json.obj(
          "q", new ArrayList<String>(q),
          "orig", new ArrayList<String>(orig),
          "idx", (long) idx,
          "pos", loaded ? out().pos() : resumePos,
          "shuffle", shuffle,
          "repeat", (long) repeat,
          "speed", (double) speed)));
    } catch (Exception e) {
      // Not saving is never worth a crash - the queue still plays
    }
  }

  synchronized void restore() {
    Map<String, Object> s = FileMgr.loadMap(stateFile());
    // An empty map leaves every field at its default.
    if (s.isEmpty()) return;
    // Files that vanished between runs are left out of the queue.
    for (String p : Core.strList(s.get("q"))) if (new File(p).isFile()) q.add(p);
    for (String p : Core.strList(s.get("orig"))) if (new File(p).isFile()) orig.add(p);
    // A save without orig uses the queue order as the original order.
    if (orig.isEmpty()) orig.addAll(q);
    idx = q.isEmpty() ? -1 : (int) Math.max(0, Math.min(q.size() - 1, Json.l(s, "idx", 0)));
    resumePos = Json.l(s, "pos", 0L);
    shuffle = Json.b(s, "shuffle", false);
    repeat = (int) Json.l(s, "repeat", 0L);
    speed = (float) Editor.num(s.get("speed"));
    if (speed <= 0) speed = 1f;
    loaded = false; // paused at the saved position until Play is asked for
  }

  /* ---- state for the page ---- */

  synchronized Map<String, Object> state() {
    // Polling state also fires an expired sleep timer.
    tick();
    String track = cur();
    Music.Song s = track == null ? null : Music.song(c, track);
    boolean playing = loaded && out().playing();
    long pos = loaded ? out().pos() : resumePos;
    // The output's duration is preferred once known, and the library's otherwise.
    long dur = loaded && out().dur() > 0 ? out().dur() : (s != null ? s.dur : 0);
    Map<String, Object> r = Json.obj(
        "path", track, "idx", (long) idx, "count", (long) q.size(),
        "playing", playing, "pos", pos, "dur", dur,
        "shuffle", shuffle, "repeat", (long) repeat, "speed", (double) speed,
        "sleep", sleepEnd ? -1L : (sleepAt > 0 ? Math.max(0L, sleepAt - System.currentTimeMillis()) : 0L),
        "ver", ver, "warn", lastError);
    if (s != null) {
      r.put("title", s.title);
      r.put("artist", s.artist);
      r.put("album", s.album);
      r.put("art", s.art);
    } else if (track != null) {
      r.put("title", new File(track).getName());
      r.put("artist", "");
      r.put("album", "");
      r.put("art", "");
    }
    return r;
  }

  /* ---- routing ---- */

  Object route(String op, Map<String, Object> req) {
    synchronized (this) {
      lastError = "";
      switch (op) {
        case "state":
          return state();
        case "start": {
          List<String> list = Core.strList(req.get("paths"));
          if (list.isEmpty()) throw new Core.UserError("No songs to play");
          setQueue(list, (int) Json.l(req, "index", 0), Json.b(req, "shuffle", false));
          open(true, 0);
          return state();
        }
        case "toggle":
          toggle();
          return state();
        case "play":
          // This only toggles when nothing is playing, so a repeated play never pauses.
          if (!loaded || !out().playing()) toggle();
          return state();
        case "pause":
          if (loaded && out().playing()) {
            out().pause();
            meta();
            save();
          }
          return state();
        case "next":
          next(true);
          return state();
        case "prev":
          prev();
          return state();
        case "seek":
          // Seeking with nothing loaded opens the song paused at that point.
          if (!loaded) open(false, Json.l(req, "ms", 0));
          else out().seek(Math.max(0, Json.l(req, "ms", 0L)));
          meta();
          return state();
        case "jump": {
          int i = (int) Json.l(req, "index", -1);
          if (i >= 0 && i < q.size()) {
            idx = i;
            open(true, 0);
          }
          return state();
        }
        case "queue":
          return Json.obj("queue", new ArrayList<String>(q), "idx", (long) idx, "ver", ver);
        case "add": {
          List<String> list = Core.strList(req.get("paths"));
          addNext(list, !Json.b(req, "next", false));
          // Adding to an empty queue loads its first song, paused.
          if (!loaded && idx >= 0 && cur() != null && q.size() == list.size()) open(false, 0);
          return state();
        }
        case "move":
          move((int) Json.l(req, "from", -1), (int) Json.l(req, "to", -1));
          return state();
        case "remove":
          removeAt((int) Json.l(req, "index", -1));
          return state();
        case "clear":
          q.clear();
          orig.clear();
          idx = -1;
          out().stop();
          loaded = false;
          ver++;
          save();
          return state();
        case "shuffle":
          setShuffle(Json.b(req, "on", !shuffle));
          save();
          return state();
        case "repeat": {
          // With no mode given, this cycles 0 to 1 to 2 to 0. (mode + 3) % 3 maps negatives, so -1
          // becomes 2.
          int mode = (int) (Json.l(req, "mode", (repeat + 1) % 3) % 3);
          repeat = (int) ((mode + 3) % 3);
          nextHint();
          save();
          return state();
        }
        case "speed": {
          // Speed is clamped to 0.5 to 2.0.
          speed = (float) Math.max(0.5, Math.min(2.0, Editor.num(req.get("v"))));
          if (speed <= 0) speed = 1f;
          out().speed(speed);
          save();
          return state();
        }
        case "sleep": {
          long mins = Json.l(req, "min", 0L);
          // A negative value sleeps at the end of the song rather than after some minutes.
          sleepEnd = mins < 0;
          // Minutes become an epoch deadline, so 30 gives now + 1,800,000 ms. Zero turns both
          // sleep modes off.
          sleepAt = mins > 0 ? System.currentTimeMillis() + mins * 60_000L : 0;
          return state();
        }
      }
    }
    // Only an op that matches no case reaches this line.
    throw new Core.UserError("Unknown request " + op);
  }

  /* ---- the stand-in output ---- */

  /** Keeps time itself by the wall clock, scaled by the speed, and moves on
   *  to the next song (or reports the end) when the current one runs out. */
  static final class FakeOut implements Music.Out {
    final Player p;
    String path;
    long dur = 1, base, startAt;
    boolean on;
    float sp = 1f;
    Map<String, Object> eq;
    int opened;
    String nextPath = "";

    FakeOut(Player p) {
      this.p = p;
    }

    public void open(String pth, long posMs, boolean autoPlay) {
      path = pth;
      Music.Song s = Music.song(p.c, pth);
      // dur is at least 1 ms, so a song with no known length still ends.
      dur = s != null && s.dur > 0 ? s.dur : Math.max(1, Tags.read(new File(pth), false).durMs);
      base = posMs;
      startAt = System.currentTimeMillis();
      on = autoPlay;
      opened++;
    }

    public void play() {
      if (!on) {
        startAt = System.currentTimeMillis();
        on = true;
      }
    }

    public void pause() {
      if (on) {
        base = pos();
        on = false;
      }
    }

    public void seek(long posMs) {
      // The seek is clamped to the end of the song.
      base = Math.min(posMs, dur);
      startAt = System.currentTimeMillis();
    }

    public void volume(float v) {
    }

    public long pos() {
      // Position is base plus elapsed time scaled by speed. For example, base 10000 with 2000 ms
      // elapsed at 1.5 gives 13000.
      long l = on ? base + (long) ((System.currentTimeMillis() - startAt) * sp) : base;
      // The end is only noticed when pos() is called. Setting on to false first makes the callback
      // fire once.
      if (on && l >= dur) {
        on = false;
        base = dur;
        // Call back into the Player on a separate thread.
        Player pl = p;
        int seen = opened;
        // pos() usually runs while the Player's lock is held. A new thread waits for that call to
        // finish instead of re-entering the Player partway through it.
        new Thread(new Runnable() {
          public void run() {
            synchronized (pl) {
              // A song the user opened in the meantime wins over the end of this one.
              if (opened != seen) return;
              if (nextPath.isEmpty()) pl.ended();
              else {
                // With a next song hinted, this behaves like gapless output: it opens the song
                // itself and then reports advanced.
                open(nextPath, 0, true);
                pl.advanced();
              }
            }
          }
        }).start();
      }
      return Math.min(l, dur);
    }

    public long dur() {
      return dur;
    }

    public boolean playing() {
      // Calling pos() lets playing() notice a song that has run out.
      pos();
      return on;
    }

    public void next(String pth, int fadeMs) {
      nextPath = pth == null ? "" : pth;
    }

    public void meta(Music.Song s, boolean playing, long posMs) {
    }

    public void effects(Map<String, Object> e) {
      eq = e;
    }

    public void speed(float v) {
      base = pos(); // re-anchor so the rate change does not jump the clock
      startAt = System.currentTimeMillis();
      sp = v;
    }

    public void stop() {
      on = false;
      path = null;
      base = 0;
    }
  }
}
