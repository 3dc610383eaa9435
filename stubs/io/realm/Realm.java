// Stand-in for Realm (see README: stubs/io/realm). The real library needs Android-only native
// code; this one keeps the model objects in memory, shared by every instance opened on one
// configuration, with the calls the app makes: queries, transactions, copy in and copy out.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Realm {
    static Context applicationContext;
    private static RealmConfiguration defaultConfiguration;
    private static final ExecutorService ASYNC = Executors.newSingleThreadExecutor();

    private final RealmConfiguration configuration;
    private final RealmStore store;
    private boolean closed;

    private Realm(RealmConfiguration configuration) {
        this.configuration = configuration;
        this.store = RealmStore.forConfiguration(configuration);
    }

    public static synchronized void init(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            throw new IllegalStateException("Call Realm.init(Context) and set a default configuration first");
        }
        // Each call builds a new instance with its own closed flag, unlike Realm, which hands back
        // a reference-counted instance cached per thread.
        return new Realm(defaultConfiguration);
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        return new Realm(configuration);
    }

    public RealmConfiguration getConfiguration() {
        return configuration;
    }

    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(store, clazz);
    }

    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        checkOpen();
        return store.insertOrUpdate(object);
    }

    public <E extends RealmModel> E copyFromRealm(E object) {
        return RealmStore.detachedCopy(object);
    }

    public void executeTransaction(Transaction transaction) {
        checkOpen();
        synchronized (store) {
            // There is no rollback: changes made before an exception stay in the store, unlike
            // Realm, which cancels the transaction when it throws.
            transaction.execute(this);
        }
        store.notifyChanged();
    }

    public RealmAsyncTask executeTransactionAsync(Transaction transaction) {
        return executeTransactionAsync(transaction, null, null);
    }

    /** Runs the transaction on a background thread; its callbacks come on the main thread. */
    public RealmAsyncTask executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess,
                                                  Transaction.OnError onError) {
        checkOpen();
        RealmAsyncTask task = new RealmAsyncTask();
        // Callbacks always go to the main looper, unlike Realm, which delivers them on the calling
        // thread.
        Handler main = new Handler(Looper.getMainLooper());
        ASYNC.execute(() -> {
            Realm background = new Realm(configuration);
            try {
                background.executeTransaction(transaction);
                if (onSuccess != null) {
                    main.post(() -> {
                        if (!task.isCancelled()) onSuccess.onSuccess();
                    });
                }
            } catch (RuntimeException e) {
                if (onError != null) {
                    main.post(() -> {
                        if (!task.isCancelled()) onError.onError(e);
                    });
                }
            } finally {
                background.close();
            }
        });
        return task;
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed");
        }
    }

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }
}
