// Stand-in for AndroidBillingLibrary (net.robotmedia.billing.model) Transaction: only its PurchaseState enum is used.
package net.robotmedia.billing.model;

public class Transaction {
    public enum PurchaseState {
        PURCHASED, CANCELLED, REFUNDED, EXPIRED
    }
}
