package unnamed;

import com.brileza.client.ClientMain;

import java.io.IOException;
import java.io.InputStream;

public final class ResourceCache implements Loader, NetworkListener
{
   private final Logger errorSink;
   private final ClientSession transport;
   private final ClientSession memory;
   private final IntHashMap[] extras;
   private final ClientMain client;
   private final CacheEntry head;
   private final CacheEntry lruHead;
   private int totalSize;
   private final IntList pending;
   private ScreenManager listener;
   private ScreenManager outListener;
   private byte state;
   private Settings settings;
   private final IntHashMap pageMap;
   private final IntHashMap[] slots;

   public ResourceCache(Logger errorSink, ClientSession transport, ClientSession memory, ClientMain client, Settings settings) {
      this.state = -1;
      this.extras = new IntHashMap[2];
      this.head = CacheEntry.createDefault();
      this.lruHead = CacheEntry.createDefault();
      this.slots = new IntHashMap[2];
      this.totalSize = 0;
      this.pending = new IntList();
      this.outListener = null;
      this.pageMap = new IntHashMap();
      this.settings = null;
      this.errorSink = errorSink;
      this.transport = transport;
      this.memory = memory;
      this.client = client;
      this.setSettings(settings);
      this.init();
   }

   public static PacketBuffer readStream(InputStream in) throws IOException {
      if (in == null) {
         throw new IOException();
      } else {
         PacketBuffer buffer = new PacketBuffer(6000);

         int count;
         while((count = in.read(buffer.getData(), buffer.getPosition(), 512)) > 0) {
            buffer.skip(count);
            buffer.ensureCapacity(512);
         }

         in.close();
         buffer.putByte((byte)1);
         buffer.flip();
         return buffer;
      }
   }

   public final void connect() {
      this.extras[0].clear();
      this.extras[1].clear();
      PacketBuffer packet = new PacketBuffer(40);
      this.transport.writeHeader((byte)48, packet);
      packet.putShort((short)1);
      packet.putByte((byte)3);
      this.transport.getChannel().send(packet, (byte)48);
   }

   public final void disconnect() {
      if (this.settings != null) {
         this.extras[0].clear();
         this.extras[1].clear();
      }

      PacketBuffer packet = new PacketBuffer(40);
      this.transport.writeHeader((byte)48, packet);
      packet.putShort((short)1);
      packet.putByte((byte)4);
      this.transport.getChannel().send(packet, (byte)48);
   }

   public final boolean ensureMemory(int amount) {
      boolean enough = true;
      long available;
      if (this.memory.getMemoryEstimate() < (long)amount && (available = this.memory.refreshMemoryEstimate()) < (long)amount) {
         System.gc();

         try {
            Thread.sleep(50L);
         } catch (InterruptedException e) {
         }

         long afterGc;
         if ((afterGc = this.memory.refreshMemoryEstimate()) < (long)amount) {
            enough = this.evictOldest((long)amount - afterGc);
            System.gc();

            try {
               Thread.sleep(20L);
            } catch (InterruptedException e) {
            }
         }
      }

      this.memory.reduceMemoryEstimate((long)(amount << 1));
      return enough;
   }

   public final byte[] requestBytes(int page, char glyph) {
      byte[] data;
      if ((data = ((Font)this.pageMap.get(page)).getGlyphData(glyph)) == null) {
         PacketBuffer packet = new PacketBuffer(40);

         this.transport.writeHeader((byte)36, packet);

         packet.putInt(page);
         packet.putInt(glyph);
         this.transport.getChannel().send(packet, (byte)36);
      }

      return data;
   }

   public final byte getState() {
      return this.state;
   }

   public final Font getPage(int page) {
      Font font;
      if ((font = (Font)this.pageMap.get(page)) == null && this.state != -1) {
         font = (Font)this.pageMap.get(this.state);
         this.errorSink.logTimed((short)3, (short)23, (String)null, page);
      }

      if (font == null) {
         this.errorSink.logTimed((short)2, (short)23, (String)null, page);
      }

      return font;
   }

   public final byte[] requestFile(int id) {
      CacheEntry entry;
      if ((entry = this.findEntry(1, id)) == null) {
         this.insertEntry(new CacheEntry((byte)1, id, null, 30, null, 0));
         if (this.settings != null && isSpecial(id) && this.extras[0].get(id) != null) {
            ((Byte)this.extras[1].get(id)).byteValue();
            ((Integer)this.extras[0].get(id)).intValue();
         } else {
            this.requestFilePart(id, 0);
         }

         return null;
      } else {
         this.linkFirst(entry);
         return entry.data;
      }
   }

   public final Component getItem(int id, boolean request) {
      CacheEntry entry;
      if ((entry = this.findEntry(0, id)) != null) {
         this.linkFirst(entry);
         return entry.owner;
      } else {
         if (request) {
            PacketBuffer packet = new PacketBuffer(40);

            this.transport.writeHeader((byte)3, packet);

            packet.putInt(id);
            this.transport.getChannel().send(packet, (byte)3);
         }

         return null;
      }
   }

   public final void init() {
      for(int i = 0; i < this.slots.length; ++i) {
         this.slots[i] = new IntHashMap();
      }

      this.lruHead.next = this.head;
      this.head.prev = lruHead;
      this.totalSize = 0;
   }

   public final void sendBlock(byte type, int value, byte[] data, int id) {
      try {
         CacheEntry entry = this.findEntry(1, id);
         this.replaceData(entry, data.length, data);
         if (this.listener != null) {
            this.listener.onFileLoaded(id);
         }
      } catch (OutOfMemoryError e) {
         this.errorSink.logTimed((short)1, (short)124, e.getMessage(), this.memory.refreshMemoryEstimate());
      }
   }

   public final void sendRequest(byte type, int value, int id) {
      this.releaseSlot(id, false);
      this.unlinkEntry(1, id);
      this.requestFile(id);
      PacketBuffer packet = new PacketBuffer(40);

      this.transport.writeHeader((byte)48, packet);
      packet.putShort((short)1);
      packet.putByte((byte)5);
      packet.putInt(id);
      this.transport.getChannel().send(packet, (byte)48);
   }

   public final void sendQuery(byte type, int value, int id) {
      this.extras[0].remove(id);
      this.extras[1].remove(id);
      PacketBuffer packet = new PacketBuffer(40);

      this.transport.writeHeader((byte)48, packet);
      packet.putShort((short)1);
      packet.putByte((byte)1);
      packet.putInt(id);
      packet.putBoolean(false);
      this.transport.getChannel().send(packet, (byte)48);
   }

   public final void sendCommand(byte type, int value, int id) {
      this.extras[0].put(id, new Integer(value));
      this.extras[1].put(id, new Byte(type));
      PacketBuffer packet = new PacketBuffer(40);

      this.transport.writeHeader((byte)48, packet);
      packet.putShort((short)1);
      packet.putByte((byte)6);
      packet.putInt(id);
      packet.putByte(type);
      packet.putInt(value);
      this.transport.getChannel().send(packet, (byte)48);
   }

   public final void setScreenState(int id) {
      PacketBuffer packet = new PacketBuffer(40);

      this.transport.writeHeader((byte)48, packet);
      packet.putShort((short)1);
      packet.putByte((byte)2);
      packet.putInt(id);
      this.transport.getChannel().send(packet, (byte)48);
   }

   public final void loadDefaults() {
      try {
         ClientMain main = this.client;
         PacketBuffer buffer;
         byte pageId = (buffer = readStream(main.getClass().getResourceAsStream("/r.mf"))).readByte();
         this.storePage(pageId, Font.parse((Font)null, buffer));
         this.storePage((byte)(pageId + 1), new Font());
      } catch (IOException e) {
         this.errorSink.logMessage((short)2, (short)66, "f");
      }

      this.state = 1;

      try {
         ClientMain main = this.client;
         byte[] image = readStream(main.getClass().getResourceAsStream("/l.jpg")).remainingBytes();

         this.insertEntry(new CacheEntry((byte)1, 101, null, image.length + 30, image, 0));
      } catch (IOException e) {
         this.errorSink.logMessage((short)2, (short)66, "l");
      }

   }

   public final void onPacket(int opcode, PacketBuffer packet) {
      this.ensureMemory(40000);
      switch(opcode) {
      case 11: {
         int id = packet.readInt();
         byte kind = packet.readByte();
         try {
            boolean confirmed = packet.readBoolean();
            int flags = packet.readInt();
            int size = packet.remaining() << 2;
            if (kind == 0) {
               Component component;
               (component = new Component(this.outListener)).readFields(packet);
               if ((flags & 8) == 0) {
                  this.unlinkEntry(0, id);
               } else {
                  this.insertEntry(new CacheEntry((byte)0, id, component, size, null, flags));
               }

               if (this.listener != null) {
                  this.listener.confirmPending(id, component, confirmed);
               }
            } else {
               if (!this.ensureMemory(size + 40000)) {
                  this.errorSink.logTimed((short)3, (short)122, (String)null, id);
                  break;
               }

               CacheEntry entry;
               if ((entry = this.findEntry(0, id)) == null) {
                  this.listener.readWidgetState(id, packet);
                  break;
               }

               Component owner;
               if ((owner = entry.owner) == null) {
                  this.errorSink.logTimed((short)3, (short)92, (String)null, id);
                  break;
               }

               owner.dispatchToChild(packet);
               entry.size += size;
               this.totalSize += size;
            }
         } catch (IllegalArgumentException e) {
            this.errorSink.logException((short)34, (new StringBuffer()).append(id).append(",").append(kind).toString(), e);
         }
         return;
      }
      case 15: {
         try {
            byte pageId = packet.readByte();
            this.storePage(pageId, Font.parse((Font)this.pageMap.get(pageId), packet));
            if (this.listener != null) {
               this.listener.redraw();
            }
            break;
         } catch (OutOfMemoryError e) {
            this.errorSink.logException((short)27, (String)null, e);
            return;
         }
      }
      case 19: {
         int id = packet.readInt();
         this.unlinkEntry(0, id);
         IntList ids;
         (ids = new IntList()).add(id);
         this.sendDroppedComponents(ids);
         return;
      }
      case 21: {
         try {
            int id = packet.readInt();
            int part = packet.readInt();
            int total = packet.readInt();
            int length = packet.readInt();
            byte flags = packet.readByte();
            boolean last = (flags & 1) != 0;

            CacheEntry entry;
            if ((entry = this.findEntry(1, id)) == null) {
               this.errorSink.logTimed((short)2, (short)28, (String)null, part);
            } else {
               if (total < 0 || total == Integer.MAX_VALUE || part < 0 || length < 0
                     || (long)part * 14000L + (long)length > (long)total) {
                  this.errorSink.logTimed((short)2, (short)28, (String)null, part);
                  break;
               }

               byte[] data;
               if (part == 0) {
                  (data = new byte[total + 1])[total] = 0;
                  this.replaceData(entry, data.length + 22, data);
               } else {
                  if ((data = entry.data) == null) {
                     break;
                  }

                  if (data.length != total + 1) {
                     this.errorSink.logTimed((short)2, (short)28, (String)null, part);
                     break;
                  }
               }

               // parts arrive in chunks of 14000 bytes; the extra trailing byte marks completion
               packet.readBytesRange(data, part * 14000, length);
               if (total != part * 14000 + length) {
                  if (total > (part + 2) * 14000) {
                     this.requestFilePart(id, part + 2);
                  }
                  break;
               }

               data[total] = 1;
               if (this.listener != null) {
                  this.listener.onFileLoaded(id);
               }

               if (this.settings == null || !isSpecial(id) || !last) {
                  break;
               }

               Integer value = (Integer)this.extras[0].remove(id);
               Byte type = (Byte)this.extras[1].remove(id);
               if (value != null && type != null) {
                  type.byteValue();
                  value.intValue();
               }

               this.requestFile(id);
            }
         } catch (OutOfMemoryError e) {
            this.errorSink.logTimed((short)1, (short)29, e.getMessage(), this.memory.refreshMemoryEstimate());
         }
         return;
      }
      case 23:
         this.init();
         this.errorSink.logMessage((short)4, (short)72, Long.toString(this.memory.refreshMemoryEstimate()));
         return;
      case 42: {
         int id = packet.readInt();
         Component component;
         if ((component = this.getItem(id, false)) != null) {
            component.readChildren(packet);
            this.listener.popIfTopId(id);
         }
         return;
      }
      case 47: {
         if (this.settings == null) {
            this.disconnect();
            return;
         }

         short count = packet.readShort();

         for(int i = 0; i < count; ++i) {
            byte op;
            switch(op = packet.readByte()) {
            case 1:
               this.releaseSlot(packet.readInt(), packet.readBoolean());
               break;
            case 3:
               break;
            default:
               this.errorSink.logTimed((short)3, (short)123, "", op);
            }
         }
         return;
      }
      case 49: {
         if (this.settings == null) {
            this.disconnect();
            return;
         }

         int count;
         if ((count = packet.readUnsignedShort()) != 0) {
            for(int i = 0; i < count; ++i) {
               int id = packet.readInt();
               Integer value = new Integer(packet.readInt());
               Byte type = new Byte(packet.readByte());
               this.extras[0].put(id, value);
               this.extras[1].put(id, type);
            }
         }
         return;
      }
      default:
         this.errorSink.logCode((short)2, (short)24);
         break;
      }

   }

   public final void registerTypes(IntList opcodes) {
      opcodes.add(15);
      opcodes.add(21);
      opcodes.add(11);
      opcodes.add(19);
      opcodes.add(23);
      opcodes.add(42);
      opcodes.add(47);
      opcodes.add(49);
   }

   public final void clearSlots() {
      if (this.extras[0] != null) {
         this.extras[0].clear();
      }

      if (this.extras[1] != null) {
         this.extras[1].clear();
      }

   }

   private void setSettings(Settings settings) {
      this.settings = settings;
      if (settings != null) {
         for(int i = 0; i < this.extras.length; ++i) {
            this.extras[i] = new IntHashMap();
         }
      }

   }

   public final void setListener(ScreenManager listener) {
      this.listener = listener;
   }

   public final void setOutListener(ScreenManager outListener) {
      this.outListener = outListener;
   }

   public final void sendFrame(int type, int id, int flags, short x, short y, int value) {
      PacketBuffer packet = new PacketBuffer(40);

      this.transport.writeHeader((byte)44, packet);
      packet.putShort((short)1);
      packet.putShort((short)1);
      packet.putShort((short)6);
      packet.putInt(type);
      packet.putInt(id);
      packet.putInt(flags);
      packet.putInt(x);
      packet.putInt(y);
      packet.putInt(value);
      this.transport.getChannel().send(packet, (byte)44);
   }

   // Walks the LRU list from the oldest entry and drops entries until the requested amount is freed.
   // Pinned entries and components with pending layout are skipped; empty files get one extra pass.
   private boolean evictOldest(long amount) {
      int freed = 0;
      this.pending.clear();
      CacheEntry entry = this.lruHead.next;

      while((long)freed < amount && !this.head.equals(entry)) {
         int released = 0;
         if (!entry.persistent && (entry.type != 0 || !entry.owner.isLayoutPending())) {
            boolean emptyFile = entry.type == 1 && entry.data == null;
            if (!emptyFile || entry.flagged) {
               if (emptyFile) {
                  this.errorSink.logTimed((short)4, (short)86, (String)null, entry.id);
               }

               this.unlinkEntry(entry.type, entry.id);
               if (entry.type == 0) {
                  this.pending.add(entry.id);
               }

               released = entry.size;
            } else {
               entry.flagged = true;
            }
         }

         freed += released;
         entry = entry.next;
      }

      if (this.pending.size() > 0) {
         this.sendDroppedComponents(this.pending);
      }

      return (long)freed >= amount;
   }

   private CacheEntry findEntry(int type, int id) {
      return (CacheEntry)this.slots[type].get(id);
   }

   private static boolean isSpecial(int id) {
      return id < -1000;
   }

   private void linkFirst(CacheEntry entry) {
      entry.prev.next = entry.next;
      entry.next.prev = entry.prev;
      entry.next = this.head;
      entry.prev = this.head.prev;
      entry.prev.next = entry;
      this.head.prev = entry;
   }

   private void storePage(byte pageId, Font font) {
      this.pageMap.put(pageId, font);
   }

   private void insertEntry(CacheEntry entry) {
      this.unlinkEntry(entry.type, entry.id);
      this.slots[entry.type].put(entry.id, entry);
      this.totalSize += entry.size;
      entry.next = this.head;
      entry.prev = this.head.prev;
      entry.prev.next = entry;
      this.head.prev = entry;
      if (this.totalSize > 2000000) {
         this.evictOldest((long)(this.totalSize - 2000000));
      }

   }

   private void releaseSlot(int id, boolean unlink) {
      Integer value = (Integer)this.extras[0].remove(id);
      Byte type = (Byte)this.extras[1].remove(id);
      if (unlink) {
         this.unlinkEntry(1, id);
      }

      if (value != null && type != null) {
         type.byteValue();
         value.intValue();
      }

   }

   private void unlinkEntry(int type, int id) {
      CacheEntry entry;
      if ((entry = (CacheEntry)this.slots[type].remove(id)) != null) {
         this.totalSize -= entry.size;
         entry.prev.next = entry.next;
         entry.next.prev = entry.prev;
      }

   }

   private void requestFilePart(int id, int part) {
      PacketBuffer packet = new PacketBuffer(40);

      this.transport.writeHeader((byte)9, packet);
      packet.putInt(id);
      packet.putInt(part);
      this.transport.getChannel().send(packet, (byte)9);
   }

   private void sendDroppedComponents(IntList ids) {
      int count = ids.size();
      PacketBuffer packet = new PacketBuffer(40);

      this.transport.writeHeader((byte)8, packet);
      packet.putShort((short)count);

      for(int i = 0; i < count; ++i) {
         packet.putInt(ids.get(i));
      }

      this.transport.getChannel().send(packet, (byte)8);
   }

   private void replaceData(CacheEntry entry, int size, byte[] data) {
      int oldSize = entry.size;
      entry.size = size;
      entry.data = data;
      this.totalSize += entry.size - oldSize;
   }
}
