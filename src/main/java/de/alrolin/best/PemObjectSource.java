package de.alrolin.best;

/**
 * Supplies the object PemWriter.writeObject writes; it is called once for each write.
 */
public interface PemObjectSource {
    PemObject getPemObject();
}
