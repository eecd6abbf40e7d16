import javax.microedition.rms.RecordStore;

// Saved data, one record store per slot (0 settings, 2 demo plays left, 4 campaign).
public final class ItemLoader {
    private static String name(int slot) {
        return "slot" + slot;
    }

    // Record rec of the slot, or null when there is none.
    public static byte[] read(int slot, int rec) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name(slot), false);
            return rs.getRecord(rec);
        } catch (Exception e) {
            return null;
        } finally {
            close(rs);
        }
    }

    // mode 0 adds the record, mode 1 replaces record 1.
    public static void write(int slot, int mode, byte[] data) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name(slot), true);
            if (mode == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close(rs);
        }
    }

    // Erases the slot.
    public static void load(int slot) {
        try {
            RecordStore.deleteRecordStore(name(slot));
        } catch (Exception e) {
        }
    }

    private static void close(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }
}
