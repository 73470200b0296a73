/*
 * Runs LannoVel.main against loopback with no server listening, captures standard output, and
 * checks that the only thing printed is the connection-refused message.
 */
package lannovel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.jupiter.api.Test;

class LannoVelTest {
    @Test
    void senzaServerStampaProblemi() {
        PrintStream out = System.out;
        ByteArrayOutputStream stampato = new ByteArrayOutputStream();
        System.setOut(new PrintStream(stampato, true));
        try {
            LannoVel.main(new String[] {"127.0.0.1"});
        } finally {
            System.setOut(out);
        }
        assertEquals("Problemi: Connection refused", stampato.toString().trim());
    }
}
