/*
 * Error handler for the category cache read. It casts the argument to Throwable, hands it to
 * CategoryListRepository.logCacheLoadError and prints anything that call throws.
 */
package app.pagelist;

import io.reactivex.functions.Consumer;

public final class CacheLoadFailureConsumer implements Consumer {

    public static final CacheLoadFailureConsumer INSTANCE = new CacheLoadFailureConsumer();

    private CacheLoadFailureConsumer() {
    }

    @Override
    public final void accept(Object obj) {
        try {
            CategoryListRepository.logCacheLoadError((Throwable) obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
