/**
 * Stand-in for the operator's billing service, which can't be had here. It lists the five offers
 * of the Overlay types and answers every purchase as unpaid.
 */
public class Billing {
    public static Billing service = new Billing();
    private static final int OFFERS = 5;

    public boolean onSale(int offer) {
        return offer >= 0 && offer < OFFERS;
    }

    /** Asks for the purchase of an offer; true only when it was paid. */
    public boolean buy(int offer) {
        return false;
    }
}
