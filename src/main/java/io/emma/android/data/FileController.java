package io.emma.android.data;

import io.emma.android.utils.EMMALog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Java-serialization file store. Every failure is absorbed: save only logs, load returns null.
 */
public class FileController {

    public static void saveObject(File filesDir, String fileName, Object o) {
        // Path is built by string concatenation, so fileName must not contain separators meant
        // to escape filesDir. The streams are closed whether or not writing succeeds.
        try (FileOutputStream fos = new FileOutputStream(filesDir + "/" + fileName);
             ObjectOutputStream os = new ObjectOutputStream(fos)) {
            os.writeObject(o);
        } catch (FileNotFoundException e) {
            EMMALog.e(e.getMessage());
        } catch (IOException e) {
            EMMALog.e(e.getMessage());
        }
    }

    /**
     * Returns null when the file is missing. Any other failure, such as a corrupt file or a class
     * mismatch, deletes the file and also returns null.
     */
    public static Object loadObject(File filesDir, String fileName){
        Object o = null;
        // The streams are closed before an unreadable file is deleted.
        try (FileInputStream fis = new FileInputStream(filesDir + "/" + fileName);
             ObjectInputStream is = new ObjectInputStream(fis)) {
            o = is.readObject();
            return o;
        } catch (FileNotFoundException e) {
            // nothing stored yet
        } catch (Exception ex) {
            // unreadable file, drop it
            removeFile(filesDir, fileName);
        }
        return o;
    }

    public static void removeFile(File filesDir, String fileName){
        File f = new File(filesDir, fileName);
        if(f.exists()) f.delete();
    }
}
