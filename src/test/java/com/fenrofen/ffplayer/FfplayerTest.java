/*
 * Robolectric tests that drive an ffplayer through its start variants, playback controls,
 * recording, key changes and end-of-stream events. Results are checked both as return codes and as
 * "type:result" strings that the callback appends to a shared list. Each test gets a new player
 * that is bound to the main looper and given a surface, and the player is destroyed afterwards.
 * Test videos and a node list named 1.txt are written into a per-test temporary folder. Work the
 * player posts to the main looper only runs when a test idles that looper, which is why playToEnd
 * idles it.
 */
package com.fenrofen.ffplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ppstrong.ppsplayer.PPSGLSurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class FfplayerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Copy-on-write, so the callback can append while assertions iterate the list without a
     * ConcurrentModificationException.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private ffplayer player;

    @Before
    public void setUp() {
        player = new ffplayer();
        player.init(Looper.getMainLooper());
        player.setCallback((type, result) -> events.add(type + ":" + result));
        // Without this call start throws IllegalStateException, as
        // startChecksTheSurfaceTheUriAndTheKeys checks.
        player.config(new PPSGLSurfaceView(RuntimeEnvironment.getApplication()));
    }

    @After
    public void tearDown() {
        // Runs after every test, so no player outlives its test.
        player.destroy();
    }

    /** A video of the stand-in: one byte a millisecond, after an optional KEY: line. */
    private String video(String name, int millis, String key) throws Exception {
        File file = new File(folder.getRoot(), name);
        byte[] data = new byte[millis];
        // The cast wraps, so byte 256 holds 0 again and the pattern repeats every 256 bytes; the
        // record test relies on this repetition.
        for (int i = 0; i < millis; i++) data[i] = (byte) i;
        // With a key, the file begins with the ASCII text KEY:, the key and a newline; for key "k"
        // that adds 6 bytes before the data.
        byte[] header = key == null ? new byte[0] : ("KEY:" + key + "\n").getBytes(StandardCharsets.US_ASCII);
        byte[] all = Arrays.copyOf(header, header.length + millis);
        System.arraycopy(data, 0, all, header.length, millis);
        Files.write(file.toPath(), all);
        return file.getPath();
    }

    private void list(String... nodes) throws Exception {
        // The list always goes to 1.txt in the folder root, one node per line. The tests pass both
        // bare names and full paths as nodes.
        Files.write(new File(folder.getRoot(), "1.txt").toPath(), String.join("\n", nodes).getBytes(StandardCharsets.UTF_8));
    }

    /** Plays to the end of the current node and asks for the position, as an app's progress bar does. */
    private void playToEnd() throws Exception {
        player.seek(player.getDuration() - 1);
        Thread.sleep(20);
        player.getPlayPositionFrom0();
        // Runs what the player posted to the main looper, such as the move to the next node when
        // the current one ended.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachStartPlaysAndReportsToTheCallback() throws Exception {
        String path = video("a.mp4", 3000, null);
        player.start(path);
        assertEquals(List.of("0:0"), events);
        assertTrue(player.isPlaying());
        assertEquals(3000, player.getDuration());
        player.start1(path, 2000);
        // start1 starts at 2000 ms, and the position is read back in whole seconds, so it is 2.
        assertEquals(2, player.getPlayPositionFrom0());
        // start2 takes its start time as a string and returns 0 on success.
        assertEquals(0, player.start2(path, "1700000000"));
        player.configKey(Set.of("k"));
        // start3 succeeds here with exactly one configured key.
        assertEquals(0, player.start3(path, 1000));
        // Each of the four starts reported type 0 with result 0 through the callback.
        assertEquals(List.of("0:0", "0:0", "0:0", "0:0"), events);
        player.start(folder.getRoot() + "/missing.mp4");
        // A missing file reports result -1 as the fifth event and leaves the player stopped.
        assertEquals("0:-1", events.get(4));
        assertFalse(player.isPlaying());
    }

    @Test
    public void startChecksTheSurfaceTheUriAndTheKeys() throws Exception {
        ffplayer unconfigured = new ffplayer();
        // This player never got config, so start throws before it touches the URI.
        assertThrows(IllegalStateException.class, () -> unconfigured.start("x"));
        // An empty or null URI is rejected with -1, both as a return value and through the
        // callback.
        player.start1("", 0);
        assertEquals(-1, player.start2("", "0"));
        assertEquals(-1, player.start3(null, 0));
        assertEquals(List.of("0:-1", "0:-1", "0:-1"), events);
        player.configKey(Set.of("k1", "k2"));
        // start3 throws once two keys are configured. video runs inside the lambda, so the file is
        // written before start3 is called.
        assertThrows(IllegalArgumentException.class, () -> player.start3(video("a.mp4", 10, null), 0));
    }

    @Test
    public void aListBesideTheFileIsPlayedInstead() throws Exception {
        String path = video("a.mp4", 3000, null);
        video("node.mp4", 1200, null);
        list("node.mp4");
        // a.mp4 sits in the same folder as 1.txt, so the listed node plays: its duration is 1200
        // rather than a.mp4's 3000.
        assertEquals(0, player.start2(path, "0"));
        assertEquals(1200, player.getDuration());
    }

    @Test
    public void pauseSeekSpeedAndMuteControlThePlayback() throws Exception {
        // Starts at 10 s of a 60 s video.
        player.start1(video("a.mp4", 60000, null), 10000);
        player.pause();
        long paused = player.getPlayPositionFrom0();
        // Over a second, so a running clock would change the whole-second position.
        Thread.sleep(1100);
        assertEquals(paused, player.getPlayPositionFrom0());
        player.resume();
        player.seek(30000);
        // seek takes milliseconds and the position is in seconds: 30000 ms reads as 30.
        assertEquals(30, player.getPlayPositionFrom0());
        assertEquals(0, player.audioMute(true));
        assertEquals(0, player.setSpeed(4));
        // A speed of 0 is rejected with -1.
        assertEquals(-1, player.setSpeed(0));
        // The accepted speed, not the rejected one, applies again on the next open.
        player.start2(video("b.mp4", 60000, null), "1700000000");
        Thread.sleep(600);
        long position = player.getPlayPositionFrom0();
        // At speed 4, 600 ms of wall time plays about 2400 ms, read as 2. The upper bound of 10
        // leaves room for slow timing.
        assertTrue("position " + position, position >= 2 && position < 10);
        // The start time passed to start2 plus the seconds position, within 1 in case a second
        // ticks between the two reads.
        assertEquals(1700000000L + position, player.getPlayPositionWithStartTime(), 1);
    }

    @Test
    public void recordAndSnapshotWriteFiles() throws Exception {
        String path = video("a.mp4", 60000, null);
        player.start(path);
        File record = folder.newFile("record.mp4");
        // The recording starts while a.mp4 plays.
        assertTrue(player.startRecord(record.getPath()));
        Thread.sleep(200);
        assertTrue(player.stopRecord());
        // Nothing is recording any more, so a second stop returns false.
        assertFalse(player.stopRecord());
        // After the start's 0:0, the recording reports type 2 with result 0.
        assertEquals("2:0", events.get(1));
        byte[] recorded = Files.readAllBytes(record.toPath());
        // 200 ms of playback at one byte per millisecond gives at least 200 bytes.
        assertTrue(recorded.length >= 200);
        // The bytes played since the recording started: byte i of the video holds i % 256.
        int from = recorded[0] & 0xff;
        // The pattern repeats every 256 bytes, so comparing from the first byte's value is enough.
        // If recording began at ms 300, the first byte is 44, and file bytes 44 onward equal bytes
        // 300 onward.
        assertArrayEquals(Arrays.copyOfRange(Files.readAllBytes(new File(path).toPath()), from, from + recorded.length), recorded);
        File snapshot = new File(folder.getRoot(), "shot.txt");
        assertTrue(player.snapShotScreen(snapshot.getPath()));
        // The snapshot text starts with the played path followed by a space.
        assertTrue(new String(Files.readAllBytes(snapshot.toPath()), StandardCharsets.UTF_8).startsWith(path + " "));
    }

    @Test
    public void aNewKeyReplaysWithAllKeys() throws Exception {
        player.configKey(Set.of("k1"));
        String path = video("a.mp4", 3000, "k2");
        // The file needs k2 but only k1 is configured, so start2 returns -2 and reports 0:-2.
        assertEquals(-2, player.start2(path, "0"));
        assertEquals(0, player.changeDecKeyAndReplay("k2"));
        assertEquals(List.of("0:-2", "0:0"), events);
        // k1 is still there: a node that needs it plays after the key change.
        video("a.mp4", 3000, "k1");
        // a.mp4 now needs k1, and the replay with k3 plays, so earlier keys stay configured.
        assertEquals(0, player.changeDecKeyAndReplay("k3"));
    }

    @Test
    public void nativeEventsPlayTheNextNodeEndAndStop() throws Exception {
        // Node n1 needs k1 and n2 needs k2. The nodes are given by full path.
        list(video("n1.mp4", 1000, "k1"), video("n2.mp4", 2000, "k2"));
        player.configKey(Set.of("k1"));
        // a.mp4 does not exist, yet start2 returns 0 because the list beside it plays n1.
        assertEquals(0, player.start2(folder.getRoot() + "/a.mp4", "0"));
        playToEnd();
        // Event 3 ran playNext on the handler; the next node wants a key the player lacks.
        assertEquals(List.of("0:0", "0:-2"), events);
        assertEquals(0, player.changeDecKeyAndReplay("k2"));
        // The replay picked up n2, whose duration is 2000.
        assertEquals(2000, player.getDuration());
        playToEnd();
        // The end of the last node reports type 1 with result 0 and stops playback.
        assertEquals(List.of("0:0", "0:-2", "0:0", "1:0"), events);
        assertFalse(player.isPlaying());
        player.stop();
        // After stop the duration reads 0.
        assertEquals(0, player.getDuration());
        // A new stream's key change replays that stream, not a next node of the old one.
        assertTrue(new File(folder.getRoot(), "1.txt").delete());
        // With the list gone, b.mp4 itself plays and lacks k3.
        assertEquals(-2, player.start2(video("b.mp4", 1000, "k3"), "0"));
        assertEquals(0, player.changeDecKeyAndReplay("k3"));
    }
}
