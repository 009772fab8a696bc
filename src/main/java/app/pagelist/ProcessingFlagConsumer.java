/*
 * Consumer that casts each emitted value to Boolean and passes it to WatermarkStore.onSaveResult,
 * printing any exception instead of letting it reach the stream.
 */
package app.pagelist;

import io.reactivex.functions.Consumer;

public final class ProcessingFlagConsumer implements Consumer {

    public static final ProcessingFlagConsumer INSTANCE = new ProcessingFlagConsumer();

    private ProcessingFlagConsumer() {
    }

    @Override
    public final void accept(Object obj) {
        try {
            WatermarkStore.onSaveResult((Boolean) obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
