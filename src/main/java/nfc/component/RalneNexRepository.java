package nfc.component;

import app.dose.RalneNex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Local storage of the registered pens: one file in the app's files directory holding the
 * serialized list (a pen with its configuration and dose log is Serializable). A pen is keyed by
 * its system id; saving a pen that is already stored replaces it. Every failure is reported as an
 * NfcException, which DefaultNfcSdk turns into a RalneNexException for the listeners.
 *
 * @param <T> the pen type under which the callers view the stored pens
 */
class RalneNexRepository<T extends app.novo.RalneNex> {

    static final RalneNexRepository<app.novo.RalneNex> INSTANCE = new RalneNexRepository<>();

    private static final String FILE_NAME = "registered_ralnenex.ser";

    private RalneNexRepository() {
    }

    private static File file() {
        return new File(ComponentManager.getContext().getFilesDir(), FILE_NAME);
    }

    /** The stored pens, an empty list when none was saved yet. */
    synchronized List<RalneNex> load() throws NfcException {
        File file = file();
        if (!file.exists()) {
            return new ArrayList<>();
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            List<RalneNex> pens = new ArrayList<>();
            for (Object pen : (List<?>) in.readObject()) {
                pens.add((RalneNex) pen);
            }
            return pens;
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            throw new NfcException("Reading the registered pens failed", e);
        }
    }

    synchronized void save(RalneNex pen) throws NfcException {
        List<RalneNex> pens = load();
        pens.removeIf(stored -> stored.getSystemId() == pen.getSystemId());
        pens.add(pen);
        write(pens);
    }

    synchronized void delete(long systemId) throws NfcException {
        List<RalneNex> pens = load();
        if (pens.removeIf(stored -> stored.getSystemId() == systemId)) {
            write(pens);
        }
    }

    synchronized void clear() throws NfcException {
        File file = file();
        if (file.exists() && !file.delete()) {
            throw new NfcException("Deleting the registered pens failed", new IOException(file.getPath()));
        }
    }

    private void write(List<RalneNex> pens) throws NfcException {
        File file = file();
        File temp = new File(file.getPath() + ".tmp");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(temp))) {
            out.writeObject(new ArrayList<>(pens));
        } catch (IOException e) {
            throw new NfcException("Saving the registered pens failed", e);
        }
        // The list is written aside first, so a failed write leaves the stored pens intact.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new NfcException("Saving the registered pens failed", new IOException(file.getPath()));
        }
    }
}
