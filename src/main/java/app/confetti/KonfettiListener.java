package app.confetti;

import nl.dionsegijn.konfetti.xml.KonfettiView;

import motion.config.ConfettiParams;

/**
 * Callbacks fired when a confetti run on the given view starts and ends.
 */
public interface KonfettiListener {
    void onConfettiStart(KonfettiView konfettiView, ConfettiParams confettiParams, int i);

    void onConfettiEnd(KonfettiView konfettiView, ConfettiParams confettiParams, int i);
}
