/*
 * Stand-in for the SMS coin-purchase (billing) service, which is not rebuilt here. It sends no
 * message and takes no payment: each request answers "still sending" (100) once, then "failed"
 * (2), so a purchase never goes through.
 */
package pridatix;

public class GameState {
    private boolean sent;

    public byte readPayment() {
        sent = !sent;
        return sent ? (byte) 100 : (byte) 2;
    }

    public byte readCountdown() {
        return readPayment();
    }

    /**
     * Nothing to record: this stand-in never reports a paid purchase.
     */
    public void grantCoins() {
    }

    /**
     * The buyer's tier; the stand-in knows no buyer, so the ordinary offer page is shown.
     */
    public int getPartySize() {
        return 0;
    }
}
