/*
 * Loads and caches game resources addressed by type and index, holding an Image for type 1 and a
 * byte array otherwise. Flag bits in GameData.resourceFlags choose each resource's source: 64
 * means packed .rpk archives, 1 a record store named "res" plus the type, and 2 a loose file named
 * by index and extension. Bit 8 marks a resource as loaded, 4 marks it for preloading, and 32
 * keeps an image as raw bytes. startLoading runs loadAll on its own thread, which shows a gauge
 * form, preloads, and reports a status code to the midlet. The getters load on demand, and unload
 * clears a resource so it loads again.
 */
package unnamed;

import com.sorrent.game.GameMIDletZUMA;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class ResourceLoader implements Runnable {
   public Form form;
   /**
    * Indexed by type; a loose file's path is "/" + index + extensions[type].
    */
   public static final String[] extensions = new String[]{null, ".png", ".mid", ".str", null, ".dat", ".plt", ".gtf", ".mmf", ".mp3", ".wav", ".qcp"};
   /**
    * resources[type][index] is null until loaded. Rows stay null for type 0 and for types whose
    * count is 0.
    */
   public Object[][] resources;
   public RecordStore[] recordStores;
   public final int[] resourceCounts = GameData.resourceCounts;
   /**
    * Flattened over all types: the flag for (type, index) sits at resourceBaseIndex[type] + index.
    */
   public final byte[] resourceFlags = GameData.resourceFlags;
   /**
    * Filled lazily by loadIndex from /1.rpk.
    */
   public int[][] resourceOffsets = null;
   public byte[][] resourceFileIds = null;
   public int[] resourceBaseIndex;
   /**
    * Value shown by the progress gauge; the gauge maximum is resourceBaseIndex[0].
    */
   public int loadedCount = 0;
   public int currentPass = 0;
   public Gauge progressGauge = null;
   public GameMIDletZUMA midlet;
   /**
    * Written over a record that failed to load.
    */
   public static final byte[] emptyRecord = new byte[]{0};
   /**
    * Shared 8192-byte scratch buffer, allocated only during loadAll; outside it, ensureLoaded
    * allocates its own.
    */
   private byte[] buffer = null;
   /**
    * Set by the constructor; the static readFully depends on it, so a loader must exist before it
    * is called.
    */
   private static Class loaderClass;
   public InputStream currentStream;
   public DataInputStream currentData;
   /**
    * Number of the archive currentStream reads from; the stream is reused while resources come
    * from the same archive.
    */
   public int currentFileId = 2;

   /**
    * Base indices accumulate the counts: with counts 3, 0, 5 for types 1 to 3, the bases are 0, 3
    * and 3, and the total is 8.
    */
   public ResourceLoader(GameMIDletZUMA midlet, AppContext context) {
      this.midlet = midlet;
      loaderClass = this.getClass();
      int typeCount = this.resourceCounts.length;
      int total = 0;
      this.resources = new Object[typeCount][];
      this.recordStores = new RecordStore[typeCount];
      this.resourceBaseIndex = new int[typeCount];

      for(int type = 1; type < typeCount; ++type) {
         int count;
         if ((count = this.resourceCounts[type]) > 0) {
            this.resources[type] = new Object[this.resourceCounts[type]];
         }

         this.resourceBaseIndex[type] = total;
         this.recordStores[type] = null;
         total += count;
      }

      // slot 0 holds the total number of resources
      this.resourceBaseIndex[0] = total;
   }

   public final void startLoading() {
      (new Thread(this)).start();
   }

   /**
    * Walks every type with resources and sorts each index by its flags: archive entries and marked
    * record-store entries load now, other record-store entries are queued for readChunk, and loose
    * files load when flagged.
    */
   private void loadAll() throws IOException, RecordStoreException {
      this.showLoadingScreen(GameData.loadingMessage);
      ByteArrayOutputStream pending = new ByteArrayOutputStream(64);

      try {
         int flagBase = 0;
         int typeCount = this.resourceCounts.length;
         this.buffer = new byte[8192];

         for(int type = 1; type < typeCount; ++type) {
            int count;
            if ((count = this.resourceCounts[type]) >= 1) {
               // The pass repeats, at most three times per type, until readChunk reports at least
               // as many resources as were queued.
               for(this.currentPass = 0; this.currentPass < 3; ++this.currentPass) {
                  int queued = 0;
                  int loaded = 0;

                  for(int index = 0; index < count; ++index) {
                     byte flags;
                     // Archive resources advance the gauge only when they are actually preloaded
                     // here.
                     if (((flags = this.resourceFlags[flagBase + index]) & 64) != 0) {
                        if ((flags & 4) != 0 && (flags & 8) == 0) {
                           this.loadResource(type, index);
                           this.progressGauge.setValue(++this.loadedCount);
                           Thread.yield();
                        }
                     } else if ((flags & 1) != 0) {
                        // Each queued request is four bytes: 0, type, then index twice.
                        if ((flags & 16) == 0) {
                           pending.write(0);
                           pending.write(type);
                           pending.write(index);
                           pending.write(index);
                           ++queued;
                        } else if ((flags & 4) != 0 && (flags & 8) == 0) {
                           this.ensureLoaded(type, index);
                           this.progressGauge.setValue(++this.loadedCount);
                           Thread.yield();
                        }
                     } else {
                        // Loose files load only when marked both loose and preload and not yet
                        // loaded; the gauge advances either way.
                        if ((flags & 2) != 0 && (flags & 4) != 0 && (flags & 8) == 0) {
                           this.ensureLoaded(type, index);
                        }

                        this.progressGauge.setValue(++this.loadedCount);
                        Thread.yield();
                     }
                  }

                  if (pending.size() > 0) {
                     loaded = this.readChunk(type, pending.toByteArray());
                  }

                  // Emptied so the next pass or type starts with no requests.
                  pending.reset();
                  if (loaded >= queued) {
                     break;
                  }
               }

               // Moves to the next type's flags; it matches resourceBaseIndex because empty types
               // add nothing.
               flagBase += count;
            }
         }

         this.progressGauge = null;
      } finally {
         // Streams and stores are released even when loading throws.
         this.releaseResources(pending);
      }
   }

   /**
    * Closes every record store from index 1 and drops the scratch buffer and archive stream;
    * errors while closing are ignored.
    */
   private void releaseResources(OutputStream stream) {
      try {
         if (this.recordStores != null) {
            int length = this.recordStores.length;

            for(int i = 1; i < length; ++i) {
               this.closeStore(this.recordStores[i]);
            }
         }

         this.recordStores = null;
         this.buffer = null;
         stream.close();
         if (this.currentStream != null) {
            this.currentStream.close();
         }

         this.currentStream = null;
         this.currentData = null;
      } catch (Exception e) {
      }

   }

   public final int readChunk(int type, byte[] request) throws IOException, RecordStoreException {
      return 0;
   }

   /**
    * The low 16 bits are the image index and the high bits a palette number: 0x30005 gives index 5
    * with palette 3.
    */
   public final Image getImage(int id) {
      int index = id & 0xffff;
      return this.loadImage(index, id >> 16);
   }

   public final Image loadImage(int index, int palette) {
      Image image = null;
      if (this.resources[1][index] == null) {
         this.ensureLoaded(1, index);
      }

      // Raw-byte images are decoded on each call. A non-zero palette copies the bytes and
      // overwrites them from offset 41 with type-6 resource data before decoding.
      if ((this.resourceFlags[this.resourceBaseIndex[1] + index] & 32) != 0) {
         byte[] source = (byte[])this.resources[1][index];
         byte[] data;
         if (palette == 0) {
            data = source;
         } else {
            data = new byte[source.length];
            byte[] paletteData = this.getBytes(6, palette);
            System.arraycopy(source, 0, data, 0, data.length);
            System.arraycopy(paletteData, 0, data, 41, paletteData.length);
         }

         image = Image.createImage(data, 0, data.length);
      } else {
         image = (Image)this.resources[1][index];
      }

      return image;
   }

   /**
    * Returns null when the type is beyond the table or loading failed, since ensureLoaded swallows
    * errors.
    */
   public final byte[] getBytes(int type, int index) {
      byte[] data = null;
      if (this.resources.length > type) {
         if (this.resources[type][index] == null) {
            this.ensureLoaded(type, index);
         }

         data = (byte[])this.resources[type][index];
      }

      return data;
   }

   public final DataInput getDataInput(int type, int index) {
      return new DataInputStream(new ByteArrayInputStream(this.getBytes(type, index)));
   }

   /**
    * /1.rpk holds, for each type from 1, a count followed by that many pairs of an int offset and
    * a byte archive number, stored at indices 1 to count.
    */
   public final void loadIndex() throws IOException {
      InputStream input = loaderClass.getResourceAsStream("/1.rpk");
      DataInputStream data = new DataInputStream(input);
      this.resourceOffsets = new int[this.resourceCounts.length][];
      this.resourceFileIds = new byte[this.resourceCounts.length][];

      for(int type = 1; type < this.resourceCounts.length; ++type) {
         int count = data.readInt();
         this.resourceOffsets[type] = new int[count + 1];
         this.resourceFileIds[type] = new byte[count + 1];

         for(int index = 1; index <= count; ++index) {
            this.resourceOffsets[type][index] = data.readInt();
            this.resourceFileIds[type][index] = data.readByte();
         }
      }

      input.close();
   }

   /**
    * Only archive resources (flag 64) not yet loaded are read. Data is read from the stream's
    * current position without seeking, so consecutive calls must follow the order of the archive.
    */
   public final void loadResource(int type, int index) throws IOException {
      int base = this.resourceBaseIndex[type];
      byte flags;
      if (((flags = this.resourceFlags[base + index]) & 8) == 0) {
         if ((flags & 64) == 0) {
            throw new IOException("err res:" + type + "," + index);
         }

         if (this.resourceOffsets == null) {
            this.loadIndex();
         }

         if (this.currentStream == null || this.currentFileId != this.resourceFileIds[type][index]) {
            if (this.currentStream != null) {
               this.currentStream.close();
            }

            this.currentStream = loaderClass.getResourceAsStream("/" + this.resourceFileIds[type][index] + ".rpk");
            this.currentData = new DataInputStream(this.currentStream);
         }

         this.currentFileId = this.resourceFileIds[type][index];
         int length;
         // Length is the gap to the next offset: offsets 100 and 250 give 150 bytes. A smaller
         // next offset takes whatever remains in the stream.
         if (this.resourceOffsets[type][index + 1] < this.resourceOffsets[type][index]) {
            length = this.currentStream.available();
         } else {
            length = this.resourceOffsets[type][index + 1] - this.resourceOffsets[type][index];
         }

         byte[] data = new byte[length];
         this.currentData.readFully(data, 0, length);
         int originalType = type;
         // raw image data is kept as bytes
         if ((flags & 32) != 0) {
            type = 0;
         }

         // Type 3 data is read, which advances the stream, but it is not kept.
         switch(type) {
         case 1:
            this.resources[1][index] = Image.createImage(data, 0, length);
            // Once image 1 exists, the loading screen is rebuilt so it shows that image.
            if (index == 1) {
               this.showLoadingScreen(GameData.loadingMessage);
            }
            break;
         case 3:
            break;
         default:
            this.resources[originalType][index] = data;
         }

         this.resourceFlags[base + index] |= 8;
      }
   }

   /**
    * Tries a record store first, then the archives, then a loose file. Any failure is swallowed
    * and leaves the resource null and unflagged.
    */
   public final void ensureLoaded(int type, int index) {
      try {
         int base = this.resourceBaseIndex[type];
         byte flags;
         if (((flags = this.resourceFlags[base + index]) & 8) == 0) {
            if ((flags & 1) != 0) {
               this.loadFromRecordStore(null, type, index);
            } else if ((flags & 64) != 0) {
               this.loadResource(type, index);
            } else {
               if ((flags & 2) == 0) {
                  throw new IOException();
               }

               // Example: type 1, index 7 gives "/7.png".
               StringBuffer path = new StringBuffer(8);
               path.append('/');
               path.append(index);
               path.append(extensions[type]);
               int originalType = type;
               if ((flags & 32) != 0) {
                  type = 0;
               }

               switch(type) {
               case 1:
                  this.resources[1][index] = Image.createImage(path.toString());
                  break;
               case 3:
                  break;
               default:
                  type = originalType;
                  byte[] scratch;
                  if ((scratch = this.buffer) == null) {
                     scratch = new byte[8192];
                  }

                  int length;
                  byte[] data = new byte[length = readFully(path.toString(), scratch)];
                  System.arraycopy(scratch, 0, data, 0, length);
                  this.resources[type][index] = data;
               }
            }

            this.resourceFlags[base + index] |= 8;
            if (type == 1 && index == 1) {
               this.showLoadingScreen(GameData.loadingMessage);
            }
         }

      } catch (Exception e) {
      }
   }

   /**
    * Reads until the stream ends or target is full and returns the byte count, so data longer than
    * target is cut to its length.
    */
   public static final int readFully(String path, byte[] target) throws IOException {
      InputStream input = loaderClass.getResourceAsStream(path);
      DataInputStream data = new DataInputStream(input);
      int total = 0;
      int length = target.length;

      int read;
      for(; (read = data.read(target, total, length - total)) >= 1; total += read) {
      }

      input.close();
      return total;
   }

   public final void showLoadingScreen(String message) {
      Image image = null;
      // A missing image 1 is loaded only when it is a loose file.
      if ((image = (Image)this.resources[1][1]) == null && (this.resourceFlags[this.resourceBaseIndex[1] + 1] & 2) != 0) {
         image = this.getImage(1);
      }

      // The field is replaced, so loadAll's later gauge updates reach the new form.
      this.progressGauge = new Gauge(null, false, this.resourceBaseIndex[0], this.loadedCount);
      this.showForm(message, image, this.progressGauge);
   }

   public final void unload(int type, int index) {
      // Only plain indices are cleared; an id carrying a palette in its high bits is left alone.
      // Clearing bit 8 makes the next access reload.
      if (index >> 16 == 0) {
         int base = this.resourceBaseIndex[type];
         this.resources[type][index] = null;
         this.resourceFlags[base + index] &= ~8;
      }

   }

   public final void loadFromRecordStore(RecordStore store, int type, int index) throws RecordStoreException, IOException, Exception {
      RecordStore opened = store;

      try {
         // The store is opened without creating it; record ids start at 1, hence index + 1.
         byte[] record = (opened = RecordStore.openRecordStore(this.recordStoreName(type), false)).getRecord(index + 1);
         int originalType = type;
         if ((this.resourceFlags[this.resourceBaseIndex[type] + index] & 32) != 0) {
            type = 0;
         }

         switch(type) {
         case 1:
            this.resources[type][index] = Image.createImage(record, 0, record.length);
            break;
         case 3:
            break;
         default:
            this.resources[originalType][index] = record;
         }
      } catch (Exception e) {
         if (opened != null) {
            // A failed record is replaced by the one-byte empty record before the error is passed
            // on.
            opened.setRecord(index + 1, emptyRecord, 0, 1);
         }

         throw e;
      } finally {
         // The store opened here is closed again, on failure too.
         if (opened != null) {
            this.closeStore(opened);
         }
      }

   }

   public final String recordStoreName(int type) {
      return "res" + type;
   }

   public final void closeStore(RecordStore store) {
      if (store != null) {
         try {
            store.closeRecordStore();
         } catch (Exception e) {
         }
      }

   }

   /**
    * Reports 0 on success, 4 for record-store errors, 2 for I/O errors and 6 for anything else.
    */
   public final void run() {
      int status = 0;

      try {
         this.loadAll();
      } catch (RecordStoreException e) {
         status = 4;
      } catch (IOException e) {
         status = 2;
      } catch (Exception e) {
         status = 6;
      }

      this.midlet.onResourcesLoaded(status, null);
   }

   /**
    * The image, when present, sits centered on its own line above the message and gauge.
    */
   public final void showForm(String message, Image image, Gauge gauge) {
      this.form = new Form(null);
      if (image != null) {
         this.form.append(new ImageItem(null, image, Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER, null));
      }

      this.form.append(message);
      if (gauge != null) {
         this.form.append(gauge);
      }

      Display.getDisplay(this.midlet).setCurrent(this.form);
   }
}
