// Stand-in for the server that LannoVel talks to: serves one exchange on port 5000 through
// USocket.listenAndReplyString, replying with its argument, and prints the line it received.
import com.valtanix.USocket;

import java.io.IOException;

public class Server {
    public static void main(String args[]) throws IOException{
        System.out.println(USocket.listenAndReplyString(5000, args[0]));
    }
}
