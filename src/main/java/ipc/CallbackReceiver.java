/*
 * Wraps an IResultReceiver binder in a Parcelable so a result callback can be handed across a
 * Parcel. When written, the object lazily creates a CallbackStub and writes its binder. Calls to
 * the stub's send either post a DeliverResult to handler or invoke onResult directly. When read
 * back, the constructor wraps the incoming binder as an IResultReceiver with no handler.
 */
package ipc;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.IResultReceiver;

/**
 * Helper for sending results back to a caller who has given us their IResultReceiver.
 */
@SuppressLint("BanParcelableUsage")
public class CallbackReceiver implements Parcelable {
    final Handler handler;
    final boolean isLocal;

    /**
     * On the writing side this holds the lazily created stub; on the side built from a parcel it
     * holds the interface to the received binder.
     */
    IResultReceiver callback;

    /**
     * Carries one result so onResult runs on the handler's thread rather than the calling binder
     * thread.
     */
    class DeliverResult implements Runnable {
        final int resultCode;
        final Bundle resultData;

        DeliverResult(int resultCode, Bundle resultData) {
            this.resultCode = resultCode;
            this.resultData = resultData;
        }

        @Override
        public void run() {
            onResult(resultCode, resultData);
        }
    }

    class CallbackStub extends IResultReceiver.Stub {
        @Override
        public void send(int resultCode, Bundle resultData) {
            // Without a handler, onResult runs directly on whatever thread delivered the send
            // call.
            if (handler != null) {
                handler.post(new DeliverResult(resultCode, resultData));
            } else {
                // Qualified with the outer instance, whose onResult receives the result.
                CallbackReceiver.this.onResult(resultCode, resultData);
            }
        }
    }

    /**
     * Called when a result is delivered; does nothing unless overridden.
     */
    protected void onResult(int resultCode, Bundle resultData) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Locking ensures concurrent writes create only one stub, so every parcel carries the same
        // binder.
        synchronized (this) {
            if (callback == null) {
                callback = new CallbackStub();
            }
            parcel.writeStrongBinder(callback.asBinder());
        }
    }

    public static final Creator<CallbackReceiver> CREATOR
            = new Creator<CallbackReceiver>() {
        @Override
        public CallbackReceiver createFromParcel(Parcel in) {
            return new CallbackReceiver(in);
        }

        @Override
        public CallbackReceiver[] newArray(int size) {
            return new CallbackReceiver[size];
        }
    };

    CallbackReceiver(Parcel in) {
        // Instances read from a parcel have no handler and are never local.
        isLocal = false;
        handler = null;
        // asInterface yields the local stub when the binder lives in this process, otherwise a
        // proxy.
        callback = IResultReceiver.Stub.asInterface(in.readStrongBinder());
    }

}
