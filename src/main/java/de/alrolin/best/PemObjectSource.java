package de.alrolin.best;

import org.bouncycastle.util.io.pem.PemObject;

/**
 * Supplies the object PemWriter.writeObject writes; it is called once for each write.
 */
public interface PemObjectSource {
    PemObject getPemObject();
}
