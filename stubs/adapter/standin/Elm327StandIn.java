/*
 * Stand-in for an ELM327 OBD-II adapter (a device these machines do not have). It answers the
 * adapter's AT commands and OBD requests from its own state, so that the app runs end to end:
 * over TCP on 127.0.0.1 as its own program, and in the tests behind Robolectric's Bluetooth, BLE
 * and USB shadows.
 *
 * Run: java stubs/adapter/standin/Elm327StandIn.java [port] [--claims 1.5] [--implements 1.0,1.1,1.2] [--vehicle 6]
 * By default it plays the common clone that claims v1.5 but implements versions 1.0 to 1.2 only,
 * with a vehicle on protocol 6; --implements all makes it a genuine chip.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Elm327StandIn {
    /**
     * The AT commands each chip version brought, without "AT" and spaces; h is a hex digit, d a
     * decimal digit and c any character.
     */
    static final String[][] COMMANDS = {
            {"1.0", "@1 AL BD BI CAF0 CAF1 CFhhh CFC0 CFC1 CMhhh CPhh CS CVdddd D DP DPN E0 E1 H0 H1 I IB10 IB96 L0 L1 "
                    + "M0 M1 MA MRhh MThh NL PC R0 R1 RV SHhhh SPh SThh SWhh TPh WM WS Z"},
            {"1.1", "FCSDhhhhhh FCSHhhh FCSMh PPFFOFF PPFFON PPhhOFF PPhhON PPhhSVhh PPS"},
            {"1.2", "AR AT0 AT1 AT2 BRDhh BRThh DM1 IFRH IFRS IFR0 IFR1 IFR2 IIAhh KW0 KW1 MPhhhh SRhh"},
            {"1.3", "@2 @3cccccccccccc CRA CRAhhh D0 D1 JE JS RTR S0 S1"},
            {"1.4", "CEA CEAhh CV0000 FE FI IB48 IGN LP PBhhhh RD SDhh SI SS TAhh V0 V1 JHF0 JHF1 JTM1 JTM5 KW"},
            {"1.4b", "CSM0 CSM1"},
            {"2.0", "AMC AMThh"}};
    static final String[] VERSIONS = {"1.0", "1.1", "1.2", "1.3", "1.4", "1.4b", "2.0"};
    static final String[] PROTOCOL_NAMES = {"AUTO", "SAE J1850 PWM", "SAE J1850 VPW", "ISO 9141-2",
            "ISO 14230-4 (KWP 5BAUD)", "ISO 14230-4 (KWP FAST)", "ISO 15765-4 (CAN 11/500)", "ISO 15765-4 (CAN 29/500)",
            "ISO 15765-4 (CAN 11/250)", "ISO 15765-4 (CAN 29/250)", "SAE J1939 (CAN 29/250)", "USER1 (CAN 11*/125)",
            "USER2 (CAN 11*/50)"};

    public String claims = "1.5";
    public List<String> implemented = new ArrayList<>(Arrays.asList("1.0", "1.1", "1.2"));
    public int vehicleProtocol = 6;

    public boolean echo, linefeeds, spaces, headers;
    public int protocol;
    private final StringBuilder line = new StringBuilder();

    public Elm327StandIn() {
        reset();
    }

    private void reset() {
        echo = true;
        linefeeds = false;
        spaces = true;
        headers = false;
        protocol = 0;
    }

    /**
     * Takes the bytes the app wrote and returns what the adapter sends back: for each command
     * ended by CR, its echo, its reply, a blank line and the prompt.
     */
    public synchronized byte[] receive(byte[] data) {
        StringBuilder out = new StringBuilder();
        for (byte b : data) {
            char c = (char) (b & 0xFF);
            if (c != '\r') {
                if (c != '\n')
                    line.append(c);
                continue;
            }
            String command = line.toString();
            line.setLength(0);
            if (command.trim().isEmpty())
                continue;
            String eol = linefeeds ? "\r\n" : "\r";
            // The echo goes out as received, before the command can switch echo off.
            if (echo)
                out.append(command).append(eol);
            out.append(answer(command.replace(" ", "").toUpperCase()).replace("\n", eol)).append(eol).append(eol).append('>');
        }
        return out.toString().getBytes(StandardCharsets.US_ASCII);
    }

    String identity() {
        return "ELM327 v" + claims;
    }

    String answer(String command) {
        if (!command.startsWith("AT"))
            return obdRequest(command);
        String at = command.substring(2);
        String version = versionOf(at);
        if (version == null || !implemented.contains(version))
            return "?";
        switch (at) {
            case "Z":
            case "WS":
                reset();
                return "\n" + identity();
            case "D":
                reset();
                return "OK";
            case "I":
                return identity();
            case "@1":
                return "OBDII to RS232 Interpreter";
            case "RV":
                return "12.4V";
            case "DP":
                return (protocol == 0 ? "AUTO, " + PROTOCOL_NAMES[vehicleProtocol] : PROTOCOL_NAMES[protocol]);
            case "DPN":
                return protocol == 0 ? "A" + Integer.toHexString(vehicleProtocol).toUpperCase() : Integer.toHexString(protocol).toUpperCase();
            case "E0":
            case "E1":
                echo = at.endsWith("1");
                return "OK";
            case "L0":
            case "L1":
                linefeeds = at.endsWith("1");
                return "OK";
            case "S0":
            case "S1":
                spaces = at.endsWith("1");
                return "OK";
            case "H0":
            case "H1":
                headers = at.endsWith("1");
                return "OK";
            case "IGN":
                return "ON";
            default:
                if (at.startsWith("SP"))
                    protocol = Integer.parseInt(at.substring(2), 16);
                return "OK";
        }
    }

    /**
     * The newest version whose command the text matches in full, or null.
     */
    static String versionOf(String at) {
        for (int i = COMMANDS.length - 1; i >= 0; i--) {
            String[] entry = COMMANDS[i];
            for (String shape : entry[1].split(" ")) {
                String regex = shape.replace("h", "[0-9A-F]").replace("d", "[0-9]").replace("c", ".");
                if (at.matches(regex))
                    return entry[0];
            }
        }
        return null;
    }

    /**
     * Hex pairs go to the simulated vehicle, which answers mode 01 PID 00 on its own protocol.
     */
    String obdRequest(String request) {
        if (!request.matches("([0-9A-F]{2})+"))
            return "?";
        if (protocol != 0 && protocol != vehicleProtocol)
            return protocol >= 6 ? "CAN ERROR" : protocol >= 3 ? "BUS INIT: ...ERROR" : "NO DATA";
        if (!request.equals("0100"))
            return "NO DATA";
        String data = "41 00 BE 3F A8 13";
        if (headers)
            data = "7E8 06 " + data;
        return spaces ? data : data.replace(" ", "");
    }

    /**
     * Serves one link: reads the app's bytes from in and writes the answers to out until in ends.
     */
    public void serve(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[512];
        int length;
        while ((length = in.read(buffer)) > 0) {
            byte[] reply = receive(Arrays.copyOf(buffer, length));
            if (reply.length > 0) {
                out.write(reply);
                out.flush();
            }
        }
    }

    public static void main(String[] args) throws IOException {
        Elm327StandIn adapter = new Elm327StandIn();
        int port = 35000;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--claims":
                    adapter.claims = args[++i];
                    break;
                case "--implements":
                    String value = args[++i];
                    adapter.implemented = value.equals("all") ? Arrays.asList(VERSIONS) : Arrays.asList(value.split(","));
                    break;
                case "--vehicle":
                    adapter.vehicleProtocol = Integer.parseInt(args[++i], 16);
                    break;
                default:
                    port = Integer.parseInt(args[i]);
            }
        }
        try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            System.out.println(adapter.identity() + " stand-in on 127.0.0.1:" + port + ", implements " + adapter.implemented);
            while (true) {
                try (Socket client = server.accept()) {
                    adapter.reset();
                    adapter.serve(client.getInputStream(), client.getOutputStream());
                } catch (IOException e) {
                    System.out.println("link closed: " + e.getMessage());
                }
            }
        }
    }
}
