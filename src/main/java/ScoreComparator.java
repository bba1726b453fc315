/*
 * Orders score records for RecordStore.enumerateRecords. Each record is parsed for its time and
 * score, skipping the leading name, and records are compared by time first, then by score.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordComparator;

public final class ScoreComparator implements RecordComparator {
    /**
     * Records hold a UTF name, then the time and the score as ints. The lower time comes first
     * (PRECEDES = -1); on a tie the larger score comes first, e.g. (5, 100) before (5, 90).
     */
    public final int compare(byte[] first, byte[] second) {
        int firstTime = 0;
        int firstScore = 0;
        int secondTime = 0;
        int secondScore = 0;
        try {
            ByteArrayInputStream firstStream = new ByteArrayInputStream(first);
            DataInputStream firstInput = new DataInputStream(firstStream);
            firstInput.readUTF();
            firstTime = firstInput.readInt();
            firstScore = firstInput.readInt();
            firstInput.close();
            firstStream.close();
            ByteArrayInputStream secondStream = new ByteArrayInputStream(second);
            DataInputStream secondInput = new DataInputStream(secondStream);
            secondInput.readUTF();
            secondTime = secondInput.readInt();
            secondScore = secondInput.readInt();
            secondInput.close();
            secondStream.close();
        } catch (IOException exception) {
            exception.printStackTrace();
        }
        if (firstTime < secondTime) {
            return -1;
        }
        if (firstTime > secondTime) {
            return 1;
        }
        if (firstScore > secondScore) {
            return -1;
        }
        if (firstScore < secondScore) {
            return 1;
        }
        return 0;
    }
}
