/*
 * Tests USocket's string send and listen calls over loopback. Each listening side runs on its own
 * thread through avvia, and each sender goes through invia, which retries while the listener is
 * not yet accepting. Results are read with FutureTask.get and a 10-second timeout, so a hung side
 * fails the test instead of blocking it. Each test uses its own port, 5101 to 5104, so the tests
 * don't collide on a port.
 */
package com.valtanix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.PrintStream;
import java.net.ConnectException;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class USocketTest {
    /**
     * Wraps the callable in a FutureTask and starts it on a new thread, so the caller can later
     * block on the result with a timeout.
     */
    private static FutureTask<String> avvia(Callable<String> lato) {
        FutureTask<String> task = new FutureTask<>(lato);
        new Thread(task).start();
        return task;
    }

    // Retries the send until the other side is listening.
    private static <T> T invia(Callable<T> invio) throws Exception {
        for (int i = 0; ; i++) {
            try {
                return invio.call();
            } catch (ConnectException e) {
                // Gives up after 500 retries with 10 ms sleeps between them, about five seconds,
                // and then rethrows the last ConnectException.
                if (i == 500) throw e;
                Thread.sleep(10);
            }
        }
    }

    @Test
    void writeStringArrivaAListenString() throws Exception {
        FutureTask<String> server = avvia(() -> USocket.listenString(5101));
        invia(() -> { USocket.writeString("127.0.0.1", 5101, "Ciao mbare"); return null; });
        assertEquals("Ciao mbare", server.get(10, TimeUnit.SECONDS));
    }

    @Test
    void listenStringNullSeNienteArriva() throws Exception {
        FutureTask<String> server = avvia(() -> USocket.listenString(5102));
        // Connects and closes at once without sending anything; for this case the test expects
        // listenString to return null.
        invia(() -> new Socket("127.0.0.1", 5102)).close();
        assertNull(server.get(10, TimeUnit.SECONDS));
    }

    @Test
    void writeAndListenStringConListenAndReplyString() throws Exception {
        // Larger than the socket buffers: the client's write ends only once the server has closed its listening socket.
        String messaggio = "x".repeat(1 << 24);
        FutureTask<String> server = avvia(() -> USocket.listenAndReplyString(5103, "Ciao a te"));
        // Runs the client on its own thread so that the main thread can wait on both sides, each
        // with its own timeout.
        FutureTask<String> client = avvia(() -> invia(() -> USocket.writeAndListenString("127.0.0.1", 5103, messaggio)));
        assertEquals("Ciao a te", client.get(10, TimeUnit.SECONDS));
        assertEquals(messaggio, server.get(10, TimeUnit.SECONDS));
    }

    @Test
    void listenAndReplyStringAttendeIlMittente() throws Exception {
        CountDownLatch risponde = new CountDownLatch(1);
        PrintStream out = System.out;
        // Wraps System.out to spot the server's line starting with "Mi appresto" and release the
        // latch; the finally block restores the real stream.
        System.setOut(new PrintStream(out, true) {
            public void println(String x) {
                super.println(x);
                if (x.startsWith("Mi appresto")) risponde.countDown();
            }
        });
        try {
            FutureTask<String> server = avvia(() -> USocket.listenAndReplyString(5104, "Ciao a te"));
            invia(() -> { USocket.writeString("127.0.0.1", 5104, "Ciao mbare"); return null; });
            // The sender listens only once the server is about to reply.
            risponde.await(10, TimeUnit.SECONDS);
            // The test expects the reply on the same port, 5104, so it listens there only after
            // the server has finished receiving.
            FutureTask<String> mittente = avvia(() -> USocket.listenString(5104));
            assertEquals("Ciao mbare", server.get(10, TimeUnit.SECONDS));
            assertEquals("Ciao a te", mittente.get(10, TimeUnit.SECONDS));
        } finally {
            System.setOut(out);
        }
    }
}
