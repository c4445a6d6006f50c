/*
 * Stand-in for CameraX's ImageAnalysis: once bound, hands camera frames (ImageProxy) to its
 * Analyzer on the analyzer's executor. Only the KEEP_ONLY_LATEST strategy exists here: the next
 * frame comes only after the previous ImageProxy is closed (see StandInCamera).
 */
package androidx.camera.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.Executor;

public final class ImageAnalysis extends UseCase {

    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

    /** Analyses one frame; it closes the ImageProxy when done with it. */
    public interface Analyzer {
        void analyze(@NonNull ImageProxy image);
    }

    @Nullable
    Executor executor;
    @Nullable
    Analyzer analyzer;

    private ImageAnalysis() {}

    public void setAnalyzer(@NonNull Executor executor, @NonNull Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    public static final class Builder {
        @NonNull
        public Builder setBackpressureStrategy(int strategy) {
            // The strategy is ignored here, unlike CameraX, which also offers
            // STRATEGY_BLOCK_PRODUCER.
            return this;
        }

        @NonNull
        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}
