/*
 * Exercises SessionManager against a disk store built with DiskSessionProviderBuilder and a memory
 * store built with MemSessionProviderBuilder. Each test registers a provider under a name and then
 * opens sessions by that name through the static SessionManager, so each test uses a name of its
 * own. The assertions expect keys to match regardless of case, merge to add fields to an existing
 * entry, and removeAll on one session to empty what every other session of that store sees.
 */
package de.brilaro.jkvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.brilaro.jkvc.disklru2.DiskSessionProviderBuilder;
import de.brilaro.jkvc.mem.MemSessionProviderBuilder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Registered stores keep entries across sessions (as UtilJKVC and the cache observer use them).
 */
public class SessionManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void diskStoreKeepsEntriesAcrossSessionsUntilRemoved() throws Exception {
        DiskSessionProviderBuilder builder = new DiskSessionProviderBuilder();
        // A fresh temporary folder per run means no earlier run's files can satisfy the reads
        // below.
        builder.setDirectory(tmp.newFolder("uictrl"));
        // 1024 * 1024 bytes, far more than the few bytes written here.
        builder.setCapacity(1024 * 1024);
        builder.register("p_test");

        Session s = SessionManager.createSession("p_test");
        Entry entry = new Entry();
        entry.setObject("value", new ArrayList<>(Arrays.asList("a", "b")));
        entry.setBinaryStream("thumb", new ByteArrayInputStream(new byte[]{1, 2, 3}));
        s.put("State", entry);
        Entry more = new Entry();
        more.setInteger("count", 7);
        // Merged under "state" while the put used "State"; the read with "STATE" then expects both
        // "value" and "count", so merge adds to the existing entry and keys ignore case.
        s.merge("state", more);
        s.close();
        // The second session is opened only after the first is closed and everything is flushed.
        SessionManager.flushAll();

        Session again = SessionManager.createSession("p_test");
        Result r = again.get("STATE");
        assertEquals(Arrays.asList("a", "b"), r.getObject("value"));
        assertEquals(7, r.getInteger("count"));
        InputStream thumb = r.getBinaryStream("thumb");
        // Three bytes went in at setBinaryStream, so three are expected back.
        assertEquals(3, thumb.available());

        again.remove("state");
        // An absent key reads as null, not as an exception.
        assertNull(again.get("state"));
        again.close();
    }

    @Test
    public void diskStoreSessionsStayUsableAfterRemoveAll() throws Exception {
        DiskSessionProviderBuilder builder = new DiskSessionProviderBuilder();
        builder.setDirectory(tmp.newFolder("cache"));
        builder.register("p_clear");

        Session open = SessionManager.createSession("p_clear");
        Entry e = new Entry();
        e.setObject("value", "draft");
        open.put("k", e);
        // Opened while `open` is still in use, so removeAll runs on a store another session has
        // pending data in.
        Session clearing = SessionManager.createSession("p_clear");
        clearing.removeAll();

        assertNull(open.get("k"));
        open.put("k", e);
        // A put through `open` after the clear is visible through `clearing`, so both sessions
        // still reach the same store.
        assertEquals("draft", clearing.get("k").getObject("value"));
    }

    @Test
    public void memoryStoreIsSharedByItsSessionsAndClearedByRemoveAll() throws Exception {
        new MemSessionProviderBuilder().register("t_test");
        assertTrue(SessionManager.hasSessionProvider("t_test"));

        Entry e = new Entry();
        e.setObject("value", "draft");
        SessionManager.createSession("t_test").put("k", e);
        // The session from getSessionProvider(...).createSession() sees the put made through
        // SessionManager.createSession, so both routes lead to one memory store.
        assertEquals("draft", SessionManager.getSessionProvider("t_test").createSession().get("k").getObject("value"));

        SessionManager.createSession("t_test").removeAll();
        assertNull(SessionManager.createSession("t_test").get("k"));
    }
}
