/*
 * Performs one HTTP-style fetch on its own thread and reports back to the game. A set*Url method
 * chooses the address and requestType, then run fetches either text into response or bytes into
 * imageData. Unless cancelled, run then calls the listener's updateNetwork, which can read the
 * result. A text reply is split by parseResponse into a leading status digit and pipe-separated
 * items. Failures reach the listener as a status message and stopNetwork.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Image;

public final class ServerRequest implements Runnable {
    /**
     * An empty string means no token; the ad, user and state addresses include whatever value it
     * holds.
     */
    public String userToken = "";
    /**
     * Raw text reply; readText sets it to "-1" when the fetch fails.
     */
    public String response = "";
    public String[] items;
    private int posX;
    private int posY;
    /**
     * Status digit 0 to 9 from the reply, or -1 when the reply is empty or does not start with a
     * digit.
     */
    public byte statusCode = 0;
    public int dataLength = 0;
    /**
     * Bytes from the last binary request; dataLength mirrors its length and clearImageData resets
     * both.
     */
    public byte[] imageData;
    public FireRescueGame listener = null;
    /**
     * Reset at the start of run; set during a fetch, it suppresses both the success callback and
     * the error report.
     */
    public boolean cancelled = false;
    /**
     * 0 fetches text, 1 fetches bytes that must decode as an image, and 2 fetches raw bytes.
     */
    public byte requestType = 0;
    public String url = "";

    public ServerRequest() {
        this.items = new String[0];
    }

    public ServerRequest(final FireRescueGame mainGame) {
        this.listener = mainGame;
        this.items = new String[0];
        this.userToken = "";
    }

    public final void clearImageData() {
        this.imageData = null;
        this.dataLength = 0;
    }

    /**
     * Runs with whatever url and requestType were last set; any exception from the fetch, the
     * image check or the listener callback ends in the catch below.
     */
    public final void run() {
        this.cancelled = false;
        try {
            switch(this.requestType) {
                case 0: {
                    this.readText(this.url);
                    Thread.yield();
                    if (!this.cancelled) {
                        this.listener.updateNetwork();
                    }
                    break;
                }
                case 1: {
                    this.readBytes(this.url);
                    Thread.yield();
                    if (!this.cancelled) {
                        this.listener.updateNetwork();
                    }
                    break;
                }
                case 2: {
                    this.readBytes(this.url);
                    Thread.yield();
                    if (!this.cancelled) {
                        this.listener.updateNetwork();
                        return;
                    }
                    break;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            if (!this.cancelled) {
                this.listener.showStatus("Server data error!", this.listener.screenState);
                this.listener.stopNetwork();
            }
        }
    }

    /**
     * True when the token is anything but the empty string.
     */
    public final boolean hasUserToken() {
        if (this.userToken.equals("")) {
            return false;
        }
        return true;
    }

    /**
     * Uses the stored posX and posY, whereas setAdUrl takes its coordinates as arguments.
     */
    public final void setPositionUrl() {
        // Sends no userToken
        this.url = "http://g.games.example/ar/l/?gm=" + "wr" + "&x=" + this.posX + "&y=" + this.posY;
        this.requestType = 0;
    }

    /**
     * The name and password are appended as given, with no encoding.
     */
    public final void setLoginUrl(final String name, final String password) {
        this.url = "http://g.games.example/ar/l/?gm=" + "wr" + "&x=" + this.posX + "&y=" + this.posY + "&sn=" + name + "&pw=" + password;
        this.requestType = 0;
    }

    public final void setAdUrl(final int posX, final int posY, final int adValue) {
        this.url = "http://g.games.example/cs/ad/?" + "ut=" + this.userToken + "&gm=" + "wr" + "&x=" + posX + "&y=" + posY + "&av=" + adValue;
        this.requestType = 0;
    }

    /**
     * Type 1 makes readBytes try to decode the bytes as an image, so undecodable data is reported
     * as a server error.
     */
    public final void setImageUrl(final String url) {
        this.url = url;
        this.requestType = 1;
    }

    public final void setUserUrl() {
        this.url = "http://g.games.example/ar/md/?" + "ut=" + this.userToken;
        this.requestType = 0;
    }

    /**
     * Type 2 keeps the bytes as they are, without decoding them.
     */
    public final void setDataUrl(final String url) {
        this.url = url;
        this.requestType = 2;
    }

    public final void setStateUrl(final String state) {
        this.url = "http://g.games.example/cs/st/?" + "ut=" + this.userToken + "&gm=vp&st=" + state;
        this.requestType = 0;
    }

    /**
     * Fetches the whole reply as text; failures are caught here, so this path only ever reports an
     * error through the "-1" response that parseResponse turns into status -1.
     */
    private final void readText(final String address) throws IOException {
        StreamConnection streamConnection = null;
        InputStream inputStream = null;
        final StringBuffer sb = new StringBuffer();
        try {
            inputStream = (streamConnection = (StreamConnection)Connector.open(address)).openInputStream();
            int read;
            while ((read = inputStream.read()) != -1) {
                // Each byte becomes one char, so multi-byte text is not decoded; yielding after
                // each byte lets other threads run during a slow read.
                sb.append((char)read);
                Thread.yield();
            }
        }
        catch (Exception ex) {
            this.response = "-1";
            return;
        }
        finally {
            if (inputStream != null) {
                inputStream.close();
            }
            if (streamConnection != null) {
                streamConnection.close();
            }
        }
        this.response = sb.toString();
    }

    private void readBytes(final String address) throws IOException {
        ContentConnection contentConnection = null;
        InputStream inputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            contentConnection = (ContentConnection)Connector.open(address);
            inputStream = contentConnection.openInputStream();
            final int length;
            // A known length is read in chunks of up to 1024 bytes; for example, 2500 bytes take
            // reads of 1024, 1024 and 452. An unknown length (-1) is read one byte at a time until
            // the end of the stream.
            if ((length = (int)contentConnection.getLength()) != -1) {
                byteArrayOutputStream = new ByteArrayOutputStream();
                // Reads up to the length that the server gave
                final byte[] buffer = new byte[1024];
                int remaining = length;
                int count;
                // If the stream ends before the stated length, the loop stops and keeps the bytes
                // received so far.
                while (remaining > 0 && (count = inputStream.read(buffer, 0, Math.min(buffer.length, remaining))) != -1) {
                    byteArrayOutputStream.write(buffer, 0, count);
                    remaining -= count;
                    Thread.yield();
                }
                this.imageData = byteArrayOutputStream.toByteArray();
                this.dataLength = this.imageData.length;
                byteArrayOutputStream.close();
            }
            else {
                byteArrayOutputStream = new ByteArrayOutputStream();
                int read;
                while ((read = inputStream.read()) != -1) {
                    byteArrayOutputStream.write(read);
                    Thread.yield();
                }
                this.imageData = byteArrayOutputStream.toByteArray();
                this.dataLength = this.imageData.length;
                byteArrayOutputStream.close();
            }
            // An image request
            if (this.requestType == 1) {
                // Creating the image checks that the data is valid
                Image.createImage(this.imageData, 0, this.imageData.length);
            }

        }
        finally {
            if (inputStream != null) {
                inputStream.close();
            }
            if (contentConnection != null) {
                contentConnection.close();
            }
            if (byteArrayOutputStream != null) {
                byteArrayOutputStream.close();
            }
        }
    }

    /**
     * For example, "1|abc|de" gives statusCode 1 and items {"abc", "de"}; a reply without a pipe
     * sets only statusCode and leaves items as they were.
     */
    public final void parseResponse() {
        if (this.response.equals("")) {
            this.statusCode = -1;
            (this.items = new String[1])[0] = "CONNECTION ERROR. PLEASE TRY AGAIN.";
            return;
        }
        // Only the first character sets the status; anything that is not a digit, such as the "-1"
        // error reply, is treated as a connection error.
        switch (this.response.charAt(0)) {
            case '0': {
                this.statusCode = 0;
                break;
            }
            case '1': {
                this.statusCode = 1;
                break;
            }
            case '2': {
                this.statusCode = 2;
                break;
            }
            case '3': {
                this.statusCode = 3;
                break;
            }
            case '4': {
                this.statusCode = 4;
                break;
            }
            case '5': {
                this.statusCode = 5;
                break;
            }
            case '6': {
                this.statusCode = 6;
                break;
            }
            case '7': {
                this.statusCode = 7;
                break;
            }
            case '8': {
                this.statusCode = 8;
                break;
            }
            case '9': {
                this.statusCode = 9;
                break;
            }
            default: {
                this.statusCode = -1;
                (this.items = new String[1])[0] = "CONNECTION ERROR. PLEASE TRY AGAIN.";
                return;
            }
        }
        // The number of pipes is the number of items, since each item follows one pipe.
        int pipeCount = 0;
        for (int i = 0; i < this.response.length(); ++i) {
            if (this.response.charAt(i) == '|') {
                ++pipeCount;
            }
        }
        if (pipeCount == 0) {
            return;
        }
        this.items = new String[pipeCount];
        int itemIndex = 0;
        int start;
        int next;
        // Each text between two pipes becomes an item, so two adjacent pipes give an empty item.
        for (start = this.response.indexOf('|'); (next = this.response.indexOf('|', start + 1)) != -1; start = next) {
            this.items[itemIndex++] = this.response.substring(start + 1, next);
        }
        // The text after the last pipe fills the final slot.
        this.items[itemIndex] = this.response.substring(start + 1);
    }
}
