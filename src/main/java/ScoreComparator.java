import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordComparator;

public final class ScoreComparator implements RecordComparator {
    /**
     * Records hold a UTF string then two ints. The lower first int comes first (PRECEDES = -1); on
     * a tie the larger second int comes first, e.g. (5, 100) before (5, 90).
     */
    public final int compare(byte[] first, byte[] second) {
        int firstScore = 0;
        int firstTime = 0;
        int secondScore = 0;
        int secondTime = 0;
        try {
            ByteArrayInputStream firstStream = new ByteArrayInputStream(first);
            DataInputStream firstInput = new DataInputStream(firstStream);
            firstInput.readUTF();
            firstScore = firstInput.readInt();
            firstTime = firstInput.readInt();
            firstInput.close();
            firstStream.close();
            ByteArrayInputStream secondStream = new ByteArrayInputStream(second);
            DataInputStream secondInput = new DataInputStream(secondStream);
            secondInput.readUTF();
            secondScore = secondInput.readInt();
            secondTime = secondInput.readInt();
            secondInput.close();
            secondStream.close();
        } catch (IOException exception) {
            // A record that fails to read keeps 0 for every field not yet read, so it compares as
            // if those fields were 0.
            IOException error = exception;
            exception.printStackTrace();
        }
        if (firstScore < secondScore) {
            return -1;
        }
        if (firstScore > secondScore) {
            return 1;
        }
        if (firstTime > secondTime) {
            return -1;
        }
        if (firstTime < secondTime) {
            return 1;
        }
        return 0;
    }
}
