package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

/**
 * Stand-in for the store's in-app billing service (version 3), reached through the intent
 * "com.android.vending.billing.InAppBillingService.BIND". Stub is the store's side: it answers
 * unpaid, as nothing is owned and no purchase completes. Only a test's own call to own() makes
 * it answer paid.
 */
public interface IInAppBillingService extends IInterface {
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) throws RemoteException;

    class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
        /** The store's response codes: 0 ok, 1 the user backed out, 7 already owned. */
        private static final int OK = 0, USER_CANCELED = 1, ITEM_ALREADY_OWNED = 7;
        private final ArrayList<String> owned = new ArrayList<>();

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IInAppBillingService asInterface(IBinder binder) {
            // Gives null for a binder from another process, where the library's Stub would wrap it
            // in a proxy.
            return binder == null ? null : (IInAppBillingService) binder.queryLocalInterface(DESCRIPTOR);
        }

        /** For tests only: the store then lists sku among the user's purchases. */
        public void own(String sku) {
            owned.add(sku);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /** No checkout here: the purchase does not complete, unless the item is owned already. */
        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                String developerPayload) {
            Bundle answer = new Bundle();
            // For an item that is not owned, the store answers 0 with a BUY_INTENT; this stub
            // never gives one.
            answer.putInt("RESPONSE_CODE", owned.contains(sku) ? ITEM_ALREADY_OWNED : USER_CANCELED);
            return answer;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type,
                String continuationToken) {
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", OK);
            // The store also fills INAPP_PURCHASE_DATA_LIST and INAPP_DATA_SIGNATURE_LIST; here
            // only the skus are listed.
            answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(owned));
            return answer;
        }
    }
}
