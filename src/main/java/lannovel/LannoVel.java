/*
 * Sends a greeting to port 5000 on the host given as the first argument, else a default address,
 * and prints the reply or the error.
 */
package lannovel;

import com.valtanix.USocket;

import java.io.IOException;

public class LannoVel {
    public static void main(String args[]){
        String ip = args.length > 0 ? args[0] : "192.168.2.187";
        try {
            String stringa = USocket.writeAndListenString(ip, 5000, "Ciao mbare");
            System.out.println(stringa);
        } catch (IOException ex) {
            System.out.println("Problemi: " + ex.getMessage());
        }
    }
}
