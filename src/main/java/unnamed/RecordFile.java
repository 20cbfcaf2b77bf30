package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.rms.RecordStore;

/**
 * A sequential data stream over one record store, kept in a single record. A store opened for
 * writing is buffered in memory and stored by close; a store opened for reading is read whole by
 * open, so the reads may go on across frames until close.
 */
public final class RecordFile {
   private String name;
   private ByteArrayOutputStream buffer;
   private DataOutputStream out;
   private DataInputStream in;

   public static void deleteStore(String name) {
      try {
         RecordStore.deleteRecordStore(name);
      } catch (Exception e) {
      }
   }

   /**
    * Mode 1 reads, a mode with bit 2 set (6 = create and write) writes. Reading returns false when
    * the store is absent or holds no record.
    */
   public boolean open(String name, int mode) {
      this.name = name;
      this.in = null;
      this.out = null;
      // Any mode with bit 2 set writes, so modes 2 and 6 both just buffer; the store is untouched
      // until close.
      if ((mode & 2) != 0) {
         this.buffer = new ByteArrayOutputStream();
         this.out = new DataOutputStream(this.buffer);
         return true;
      }

      RecordStore rs = null;
      try {
         // Passing false means a missing store throws and open returns false; reading never
         // creates a store.
         rs = RecordStore.openRecordStore(name, false);
         if (rs.getNumRecords() == 0) {
            return false;
         }
         // Only the first record found is read, copied whole into memory so the store can be
         // closed at once.
         this.in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId())));
         return true;
      } catch (Exception e) {
         return false;
      } finally {
         if (rs != null) {
            try {
               rs.closeRecordStore();
            } catch (Exception e) {
            }
         }
      }
   }

   public void writeBoolean(boolean v) throws IOException {
      this.out.writeBoolean(v);
   }

   /** A null string is written as "". */
   public void writeString(String v) throws IOException {
      this.out.writeUTF(v == null ? "" : v);
   }

   public void writeByte(int v) throws IOException {
      this.out.writeByte(v);
   }

   public void writeInt(int v) throws IOException {
      this.out.writeInt(v);
   }

   public boolean readBoolean() throws IOException {
      return this.in.readBoolean();
   }

   public String readString() throws IOException {
      return this.in.readUTF();
   }

   public byte readByte() throws IOException {
      return this.in.readByte();
   }

   public int readInt() throws IOException {
      return this.in.readInt();
   }

   /**
    * After writing, the buffered bytes replace the store's content as its only record.
    */
   public void close() {
      if (this.out != null) {
         RecordStore rs = null;
         try {
            byte[] data = this.buffer.toByteArray();
            rs = RecordStore.openRecordStore(this.name, true);
            // A new or empty store gets its first record, otherwise the first one is overwritten,
            // so the store keeps a single record.
            if (rs.getNumRecords() == 0) {
               rs.addRecord(data, 0, data.length);
            } else {
               rs.setRecord(rs.enumerateRecords(null, null, false).nextRecordId(), data, 0, data.length);
            }
         } catch (Exception e) {
            // A failed save is only logged; the caller is not told, and the buffer is dropped
            // below.
            DebugLog.log("RecordFile close " + this.name);
         } finally {
            if (rs != null) {
               try {
                  rs.closeRecordStore();
               } catch (Exception e) {
               }
            }
         }
      }
      // Cleared in every mode, so a read or write after close throws NullPointerException.
      this.out = null;
      this.buffer = null;
      this.in = null;
   }
}
