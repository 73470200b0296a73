/*
 * Exchanges single lines of text over blocking TCP, with every call opening its own connection or
 * listener, moving one newline-terminated string and closing everything before it returns.
 * Listening binds a new ServerSocket per call and closes it right after the first accept, so a
 * peer must connect once per call. The round-trip helpers pair up on one port:
 * writeAndListenString sends and then listens, while listenAndReplyString receives and then
 * connects back to the sender's address.
 */
package com.valtanix;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.locks.LockSupport;

public class USocket {
    /**
     * The finally frees the port even if accept throws; the accepted socket stays open and the
     * caller must close it.
     */
    private static Socket initServer(int porta) throws IOException{
        ServerSocket server = new ServerSocket(porta);
        System.out.println("Server in ascolto");
        try {
            Socket client = server.accept();
            System.out.println("Ricevuto un pacchetto");
            return client;
        } finally {
            server.close();
        }
    }
    
    public static String listenString(int porta) throws IOException{
        Socket client = initServer(porta);
        try {
            // readLine returns null if the peer closes without sending a line.
            String messaggio = new BufferedReader(new InputStreamReader(client.getInputStream())).readLine();
            System.out.println("Ottenuto il messaggio");
            return messaggio;
        } finally {
            client.close();
        }
    }
    
    public static String listenAndReplyString(int porta, String risposta) throws IOException{
        Socket client = initServer(porta);
        String ip = client.getInetAddress().getHostAddress();
        String messaggio;
        try {
            messaggio = new BufferedReader(new InputStreamReader(client.getInputStream())).readLine();
        } finally {
            client.close();
        }
        System.out.println("Mi appresto a rispondere a " + ip);
        // Replies by connecting back to the sender on the same port, so the sender must already be
        // listening there or start within 5 seconds.
        for (int tentativi = 1; ; tentativi++) {
            try {
                writeString(ip,porta,risposta);
                break;
            } catch (ConnectException ex) {
                // Only ConnectException is retried; the 50th failure is rethrown, and any other
                // I/O error escapes at once.
                if (tentativi == 50) throw ex;
                LockSupport.parkNanos(100_000_000L);
            }
        }
        return messaggio;
    }
    
    public static void writeString(String ip, int porta, String messaggio) throws UnknownHostException, IOException{
        Socket client = new Socket(ip,porta);
        
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(client.getOutputStream()));
        // Auto-flush makes println push the line out before the close.
        PrintWriter out = new PrintWriter(bw,true);
        
        out.println(messaggio);
        
        out.close();
        client.close();
    }
    
    public static String writeAndListenString(String ip, int porta, String messaggio) throws UnknownHostException, IOException{
        Socket client = new Socket(ip,porta);
        
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(client.getOutputStream()));
        PrintWriter out = new PrintWriter(bw,true);
        
        out.println(messaggio);
        try {
            // The outgoing socket stays open while listenString binds the same port locally and
            // waits for the peer to connect back, as listenAndReplyString does.
            return listenString(porta);
        } finally {
            out.close();
            client.close();
        }
    }
}
