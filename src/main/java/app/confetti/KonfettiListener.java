/*
 * Callbacks for a confetti Party starting and ending on a KonfettiView; both pass the view, the
 * party and an int.
 */
package app.confetti;

import nl.dionsegijn.konfetti.xml.KonfettiView;

import nl.dionsegijn.konfetti.core.Party;

public interface KonfettiListener {
    void onConfettiStart(KonfettiView konfettiView, Party confettiParams, int i);

    void onConfettiEnd(KonfettiView konfettiView, Party confettiParams, int i);
}
