package unnamed;

import com.trantorgames.Jumpmania;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Image;

// Sends score requests over HTTP with Base64-encoded parameters
public class ScoreSubmitter implements Runnable {
    private GameScreen game;
    private char[] alphabet;       // base64 alphabet: A-Za-z0-9+/
    private byte[] decodeTable;    // base64 decode lookup table

    public boolean busy;
    public boolean sending;
    public int mode;               // 0=submit score, 1=fetch text, 2=load image
    public Image image;         // image data loaded from server in mode 2

    public String response;         // server response text
    private String url;             // full request URL
    public String userId;           // player user ID
    public String password;         // player password
    public String userName;         // player display name

    public int requestType;        // 0=log in, 1=register, 3=send scores
    public int score;
    public int resultCode;          // -1=no error, 6=no userId, 7=no password, 8=short userId, 9=short password
    public boolean done;

    private static ScoreSubmitter instance;

    private ScoreSubmitter() {
        this.alphabet = new char[64];
        // The decode table covers only char values 0 to 127; any larger character throws inside
        // decodeBase64 and yields "".
        this.decodeTable = new byte[128];
        this.busy = false;
        this.sending = false;
        this.mode = 0;
        this.userId = "DEFAULTUSER";
        this.password = "^PASSWORD^";
        this.userName = "DEFAULTUSER";
        this.game = GameScreen.getInstance();

        // Build Base64 alphabet: A-Z, a-z, 0-9, +, /
        int i = 0;
        for (char c = 'A'; c <= 'Z'; c++) this.alphabet[i++] = c;
        for (char c = 'a'; c <= 'z'; c++) this.alphabet[i++] = c;
        for (char c = '0'; c <= '9'; c++) this.alphabet[i++] = c;
        this.alphabet[i++] = '+';
        this.alphabet[i++] = '/';

        // Initialize decode table (-1 = invalid)
        for (int j = 0; j < this.decodeTable.length; j++) {
            this.decodeTable[j] = -1;
        }
        // Map alphabet chars to their 6-bit values
        for (int j = 0; j < 64; j++) {
            // Entries are indexed by character code; characters outside the alphabet stay -1.
            this.decodeTable[this.alphabet[j]] = (byte) j;
        }
    }

    public static ScoreSubmitter getInstance() {
        if (instance == null) {
            instance = new ScoreSubmitter();
        }
        return instance;
    }

    // Submit score data to server
    public void submit(int requestType, int score, String extraData) {
        // mode is reset to 0 even when requestType -1 makes the call return without sending.
        this.mode = 0;
        if (requestType == -1) return;
        this.requestType = requestType;
        this.score = score;
        String params = "a=" + requestType + "&uid=" + this.userId + "&pwd=" + this.password + "&" + extraData;
        this.response = "";
        String server = Jumpmania.getInstance().getAppProperty("Score-Url");
        // The Score-Url application property overrides the default base. The whole parameter
        // string, credentials included, is Base64-encoded onto the end.
        this.url = (server != null ? server : "http://scores.example/score/") + encodeBase64(params);
        Thread thread = new Thread(this);
        // done is cleared before start, so the worker cannot set it true first.
        this.done = false;
        thread.start();
    }

    // Thread entry: validate credentials, fetch response, parse result
    public void run() {
        // -1 means no error; any other value at the end sets requestState to 1.
        this.resultCode = -1;
        if (this.mode == 0) {
            // Validate userId
            if (this.userId == null || this.userId.length() == 0 || this.userId.equals("DEFAULTUSER")) {
                this.resultCode = 0x06;
            } else if (this.password == null || this.password.length() == 0 || this.password.equals("^PASSWORD^")) {
                this.resultCode = 0x07;
            } else if (this.userId.length() < 4) {
                this.resultCode = 0x08;
            } else if (this.password.length() < 4) {
                this.resultCode = 0x09;
            } else {
                // Fetch and decode response
                this.response = fetchResponse(this.url);
                this.response = decodeBase64(this.response);
                if (this.response.length() > 0) {
                    if (this.response.charAt(0) == 'O' && this.response.charAt(1) == 'K') {
                        this.game.requestState = 0;
                    } else if (this.response.charAt(0) == 'E') {
                        // An error reply carries its code as a digit, so "E3" gives resultCode 3.
                        this.resultCode = this.response.charAt(1) - '0';
                    } else {
                        this.resultCode = 0;
                    }
                } else {
                    this.resultCode = 0;
                }
            }
        } else if (this.mode == 1) {
            // Replies in modes 1 and 2 are used as received, without Base64 decoding.
            this.response = fetchResponse(this.url);
            if (this.response.length() > 0) {
                this.game.requestState = 0;
            } else {
                this.resultCode = 0;
            }
        } else if (this.mode == 2) {
            this.response = fetchResponse(this.url);
            if (this.response.length() > 0) {
                this.game.requestState = 0;
            } else {
                this.resultCode = 0;
            }
        }
        if (this.resultCode != -1) {
            this.game.requestState = 1;
        }
        this.done = true;
    }

    // Read everything from the URL, return response as string
    private String fetchResponse(String url) {
        // On any exception this sets resultCode 0 and returns "". The stream is closed in every
        // case.
        byte[] responseBytes = null;
        InputStream in = null;
        try {
            in = Connector.openInputStream(url);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                bos.write(b);
            }
            responseBytes = bos.toByteArray();
        } catch (Exception e) {
            // Connection error: set a generic error code
            this.resultCode = 0;
        } finally {
            try {
                if (in != null) in.close();
            } catch (Exception e) {
            }
        }

        // In mode 2 a successful image parse returns "OK" so run sees a non-empty reply. An
        // unparsable body returns "".
        if (this.mode == 2 && responseBytes != null) {
            // Mode 2: try to load as image data
            try {
                this.image = Image.createImage(responseBytes, 0, responseBytes.length);
                return "OK";
            } catch (Exception e) {
                responseBytes = null;
                this.image = null;
            }
        }
        // Bytes become a String with the platform default encoding.
        return (responseBytes != null && responseBytes.length > 0) ? new String(responseBytes) : "";
    }

    // Encode a string to Base64
    public String encodeBase64(String input) {
        String result = "";
        try {
            // Only the low 8 bits of each char are encoded.
            char[] src = input.toCharArray();
            int srcLen = src.length;
            // Example: 4 chars give dstLen 6 in an 8-char buffer, so the last two outputs become
            // '='. 5 chars give dstLen 7, so one '=' is written.
            int dstLen = (srcLen * 4 + 2) / 3; // unpadded output length
            char[] dst = new char[((srcLen + 2) / 3) * 4]; // padded to multiple of 4

            int srcPos = 0;
            int dstPos = 0;

            // Process in groups of 3 bytes
            while (srcPos < srcLen) {
                // Read up to 3 bytes
                int b1 = src[srcPos++] & 0xFF;
                int b2 = (srcPos < srcLen) ? src[srcPos++] & 0xFF : 0;
                int b3 = (srcPos < srcLen) ? src[srcPos++] & 0xFF : 0;

                // Split into four 6-bit values
                int v1 = b1 >>> 2;
                int v2 = ((b1 & 0x03) << 4) | (b2 >>> 4);
                int v3 = ((b2 & 0x0F) << 2) | (b3 >>> 6);
                int v4 = b3 & 0x3F;

                // Map to base64 characters
                dst[dstPos++] = this.alphabet[v1];
                dst[dstPos++] = this.alphabet[v2];
                dst[dstPos] = (dstPos < dstLen) ? this.alphabet[v3] : '=';
                dstPos++;
                dst[dstPos] = (dstPos < dstLen) ? this.alphabet[v4] : '=';
                dstPos++;
            }

            for (int i = 0; i < dst.length; i++) {
                result = result + String.valueOf(dst[i]);
            }
        } catch (Exception e) {
            // Silently ignore encoding errors
        }
        return result;
    }

    // Decode a Base64 string
    public String decodeBase64(String input) {
        String result = "";
        try {
            char[] src = input.toCharArray();
            int srcLen = src.length;
            // Trim trailing '=' for length calculation
            int cleanLen = srcLen;
            while (cleanLen > 0 && src[cleanLen - 1] == '=') {
                cleanLen--;
            }
            // Example: "TWFu" gives 3 bytes, "TWE=" trims to 3 chars and gives 2 bytes, and "TQ=="
            // trims to 2 chars and gives 1 byte.
            int dstLen = (cleanLen * 3) / 4;
            byte[] dst = new byte[dstLen];

            int srcPos = 0;
            int dstPos = 0;

            while (srcPos < cleanLen) {
                // Read 4 base64 chars
                char c1 = src[srcPos++];
                char c2 = src[srcPos++];
                // A missing third or fourth character is read as 'A', which has the value 0.
                char c3 = srcPos < cleanLen ? src[srcPos++] : 'A'; // pad with A if missing
                char c4 = srcPos < cleanLen ? src[srcPos++] : 'A';

                // Look up 6-bit values
                int v1 = this.decodeTable[c1];
                int v2 = this.decodeTable[c2];
                int v3 = this.decodeTable[c3];
                int v4 = this.decodeTable[c4];

                // Combine into 3 bytes
                int b1 = (v1 << 2) | (v2 >>> 4);
                int b2 = ((v2 & 0x0F) << 4) | (v3 >>> 2);
                int b3 = ((v3 & 0x03) << 6) | v4;

                dst[dstPos++] = (byte) b1;
                // Stops at dstLen so bytes that only came from padding are not written.
                if (dstPos < dstLen) dst[dstPos++] = (byte) b2;
                if (dstPos < dstLen) dst[dstPos++] = (byte) b3;
            }

            result = new String(dst);
        } catch (Exception e) {
            // Silently ignore decoding errors
        }
        return result;
    }
}
