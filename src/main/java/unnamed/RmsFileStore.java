/*
 * Presents the MIDP record store system as a file tree: each file's bytes sit in a record store of
 * its own with a numeric name, and the shared "FatRms" store holds an index that maps those names
 * to paths relative to the RMS root. That index is cached in the static entries Vector. It is
 * loaded lazily and dropped after every write, so callers reload it before each lookup. An
 * instance works on the path given to setPath. Its methods strip the "/RMS:/" prefix, resolve the
 * record name through findRecordName, and use the foundIndex it leaves behind to replace or remove
 * the entry. Directories have no data of their own; they are only path prefixes shared by index
 * entries.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import multime.MultiME;

/**
 * The index cache and the record name counter are static and shared by every instance; path,
 * basePath, hidden and foundIndex belong to each object.
 */
public final class RmsFileStore implements FileBackend
{
    /**
     * Obj[] = { String rec_name, String full_path }
     */
    private static Vector entries;

    /**
     * Passes the same "f" tag that every record store call in this class uses, and starts with no
     * cached index.
     */
    static 
    {
        MultiME.classLoaded("f");
        entries = null;
    }

    public static void staticSuperCleaningRoutine()
    {
        entries = null;
    }
    
    /**
     * Empties the cached Vector before dropping it, whereas staticSuperCleaningRoutine only drops
     * the reference.
     */
    public static void clearCache()
    {
        if (entries != null) 
        {
            entries.removeAllElements();
            entries = null;
        }
    }

    private boolean hidden = false;
    /**
     * Six characters: "RMS:/" plus the leading '/', so "/RMS:/docs/a.txt" becomes the index path
     * "docs/a.txt".
     */
    private final int prefixLength = "RMS:/".length() + 1;

    private String path;
    private String basePath;
    
    /**
     * Set by each findRecordName call and read right afterwards by the delete, mkdir and renameTo
     * paths; any lookup in between overwrites it.
     */
    private int foundIndex = -1;
    /**
     * Starts at 0, so the first name handed out is simply the current time in milliseconds.
     */
    private static long lastRecordName;

    
    public RmsFileStore()
    {
        if (entries == null) loadEntries();
        path = "";
        basePath = "";
    }

    public final void setPath(final String path) 
    {
        this.path = path;
        // basePath is the directory part of the path with the root prefix stripped; list, mkdir,
        // renameDirectory and getDirectorySize work relative to it.
        basePath = PathUtil.getDirectory(this.path).substring(prefixLength);
    }

    public final String getPath()
    {
        return path;
    }

    /**
     * Measured on the index store. The store is opened without create, so -1 comes back while no
     * index store exists yet.
     */
    public final long getFreeSpace()
    {
        RecordStore rs = null;
        long freeSpace = -1;
        try
        {
            rs = MultiME.openRecordStore("FatRms", false, "f");
            freeSpace = rs.getSizeAvailable();
        }
        catch ( RecordStoreException rse ) {}
        finally
        {
            if (rs != null)
            {
                try { rs.closeRecordStore(); }
                catch (Exception e) {}
            }
        }
        return freeSpace;
    }
       
    public final boolean createFile()
    {
        // An empty payload still produces a 5-byte record ('P' plus a zero length), and an
        // existing file is truncated to zero bytes.
        byte[] data = new byte[0];
        return write(data);
    }

    public final boolean delete()
    {
        if (entries == null) loadEntries();
        String path = this.path.substring(prefixLength);
        try 
        {
            // Any path that PathCheck.isFile does not accept is handled as a directory and removed
            // by prefix.
            if (isDirectory()) return deleteDirectory(path);
            return deleteRecord(path);
        } 
        catch (Throwable t) {}
        return false;
    }

    private boolean deleteRecord(String path)
    {
        boolean deleted = false;
        // The lookup also sets foundIndex, which points at the index entry to drop once the store
        // itself is gone.
        String recName = findRecordName(path);
        if (!recName.equals("-")) {
            try 
            {
                MultiME.deleteRecordStore(recName, "f");
                if (foundIndex != -1 && foundIndex < entries.size())
                {
                    entries.removeElementAt(foundIndex);
                    // Writing the index also drops the cache, so the next call rereads it from
                    // "FatRms".
                    saveEntries();
                }
                deleted = true;
            } 
            catch (Throwable t) {}
        }
        return deleted;
    }

    private boolean deleteDirectory(String path)
    {
        boolean deleted = false;
        // The bound is checked at the end of the body, after the current slot has been handled.
        for(int i = 0 ; ; )
        {
            String currPath = (String) ((Object[])entries.elementAt(i))[1];
            if ( currPath.startsWith(path) )
            {
                // The lookup searches from the end, so foundIndex points to the last entry with
                // that exact path.
                String recName = findRecordName(currPath);
                if (!recName.equals("-")) 
                {
                    try 
                    {
                        MultiME.deleteRecordStore(recName, "f");
                        if (foundIndex != -1 && foundIndex < entries.size())
                        {
                            entries.removeElementAt(foundIndex);
                            entries.trimToSize();
                            // Removing shifts the next entry into slot i, so stepping back lets
                            // the ++i below revisit that slot.
                            i--;
                        }
                        deleted = true;
                    } 
                    catch (Throwable t) { deleted = false; }
                }
            }
            if (++i >= entries.size()) break;
        }
        // The index is written without the removed entries, as deleteRecord does.
        saveEntries();
        return deleted;
    }

    public final long getDirectorySize(final boolean flag)
    {
        long size = 0;
        // Returns -1 for a missing path or a file path.
        if (!exists() || !isDirectory())
        {
            return -1;
        }
        final String directory = this.path;
        try
        {
            final String[] array;
            final String[] list = array = this.list();
            // Rebuilds full paths from basePath so that setPath can strip them back to index
            // paths.
            final String prefix = "/RMS:/" + this.basePath;
            for (int i = array.length - 1; i >= 0; --i)
            {
                final String fullPath = list[i];
                // This moves the object's own path; it is set back to the directory afterwards.
                this.setPath(prefix + fullPath);
                // Names ending in '/' are subdirectory segments from list, so only files directly
                // inside the directory are summed.
                if (fullPath.charAt(fullPath.length() - 1) != '/')
                {
                    // getSize2 reports the whole record store size, which includes the 5-byte
                    // header and the store's own overhead, not just the payload.
                    size += this.getSize2();
                }
            }
        } catch ( Exception e) {   size = -1; }
        // Restores the directory path, including after an exception.
        this.setPath(directory);
        return size;
    }
    
    public final boolean exists() 
    {
        if (entries == null ) loadEntries();
        boolean result = false;

        // Two checks: the path must be in the index, and its record store must still open without
        // being created.
        String recName = findRecordName(path.substring(prefixLength));
        if (recName.equals("-")) return false;
        RecordStore rs = null;

        try 
        {
            rs = MultiME.openRecordStore(recName, false, "f");
            // openRecordStore with create false throws if the store is missing, so reaching this
            // line means it exists.
            result = rs != null;
        } 
        catch (RecordStoreException rse) {}
        finally
        {
            if (rs != null)
            {
                try { rs.closeRecordStore(); } 
                catch (Exception e) {}
            }
        }
        return result;
    }

    public final long getSize2()
    {
        if (entries == null ) loadEntries();
        long size = -1;

        String recName = findRecordName(path.substring(prefixLength));
        if (recName.equals("-")) return -1;
        RecordStore rs = null;

        try 
        {
            rs = MultiME.openRecordStore(recName, false, "f");
            // RecordStore.getSize is the space the whole store occupies, not the length of the
            // payload.
            size = rs.getSize();
        } 
        catch (RecordStoreException rse) {}
        finally
        {
            if (rs != null)
            {
                try { rs.closeRecordStore(); } 
                catch (Exception e) {}
            }
        }
        return size;
    }
    
    private boolean isDirectory()
    {
        if (PathCheck.isFile(this.path)) return false;
        return true;
    }

    public final boolean isReadOnly()
    {
        return false;
    }

    public final boolean canRead()
    {
        return true;
    }

    public final long lastModified()
    {
        if (entries == null) loadEntries();
        long lastModified = -1;

        String recName = findRecordName(path.substring(prefixLength));
        if (recName.equals("-")) return -1;
        RecordStore rs = null;

        try 
        {
            rs = MultiME.openRecordStore(recName, false, "f");
            // The store's own modification time in milliseconds, which changes whenever record 1
            // is rewritten.
            lastModified = rs.getLastModified();
        } 
        catch (RecordStoreException rse) {}
        finally
        {
            if (rs != null) 
            {
                try { rs.closeRecordStore(); } 
                catch (Exception e) {}
            }
        }
        return lastModified;
    }

    public final String[] list()
    {
        if (entries == null) loadEntries();
        // The index size bounds the number of distinct children, so l never overflows.
        int subdirs = 0, multimeStringArraySize = entries.size();
        String[] l = new String[multimeStringArraySize];
        final int prefLen = basePath.length();
        for (int i = 0; i < multimeStringArraySize; i++)
        {
            final String rel = (String)((Object[])entries.elementAt(i))[1];
            final String root = PathUtil.getDirectory(rel);
            // Only entries whose directory lies under basePath are considered.
            if (root.startsWith(basePath)) 
            {
                // Example: with basePath "docs/", "docs/sub/a.txt" yields "sub/" and "docs/b.txt"
                // yields "b.txt".
                String subDir = this.getFirstSegment(rel.substring(prefLen));
                // Empty segments are skipped, and a subdirectory shared by many entries is listed
                // once.
                if (subDir.length() > 0 && !contains(l, subdirs, subDir))
                {
                    l[subdirs++] = subDir;
                }
            }
        }
       
        // Trims the oversized work array to the children actually found.
        String[] list = new String[subdirs];
        System.arraycopy(l, 0, list, 0, subdirs);
        return list;
    }

    private static boolean contains(String[] array, int size, String what) 
    {
        if (array == null || what == null || array.length < 1)
        {
            return false;
        }
        // Only the first size slots hold names, and null slots are skipped.
        for (int i = size - 1; i >= 0; --i) 
        {
            if (array[i] != null) 
            {
                if (what.equals(array[i])) return true;
            }
        }
        return false;
    }

    public final String[] listRoots()
    {
        String[] roots = new String[1];
        roots[0] = "RMS:/";
        return roots;
    }

    public final boolean create() 
    {
        if (entries == null) loadEntries();
        boolean created = false;

        RecordStore rs = null;
        // Registers the directory part of the path, not the file name itself.
        String path = PathUtil.getDirectory(this.path).substring(prefixLength);
        String recName = findRecordName(path);
        // A directory that is already indexed counts as created.
        if (recName.equals("-")) 
        {
            recName = newRecordName();
            Object[] newEntry = new Object[2];
            newEntry[0] = recName;
            newEntry[1] = path;
            try 
            {
                rs = MultiME.openRecordStore(recName, true, "f");
                if (rs == null) return false;
                final ByteArrayOutputStream b = new ByteArrayOutputStream();
                // The record is a single 'F' byte; readBytes expects 'P', so reading it yields
                // null.
                new DataOutputStream(b).writeByte('F');
                rs.addRecord(b.toByteArray(), 0, b.size());
                created = true;
            } 
            catch (Throwable t) {}
            finally
            {
                // The index entry is added only after the record was stored, so a failed create
                // leaves the index unchanged; the finally block also runs on the early return
                // above.
                if (created) putEntry(newEntry, -1);
                if (rs != null) 
                {
                    try { rs.closeRecordStore(); } 
                    catch (Exception e) {}
                }
            }
            return created;
        } 
        else return true;
    }

    public final long getMaxSize() 
    {
        return -1;
    }

    public final byte[] readBytes() 
    {
        if (entries == null) loadEntries();
        byte[] result = null;
        int size;
        
        String recName = findRecordName(path.substring(prefixLength));
        if (recName.equals("-")) return null;
        RecordStore rs = null;
        RecordEnumeration re;

        try 
        {
            rs = MultiME.openRecordStore(recName, false, "f");
            rs.getSizeAvailable();
            re = rs.enumerateRecords(null, null, false);
            // A store with no record reads as null.
            if (!re.hasNextElement()) return null;

            byte[] oneElement = re.nextRecord();
            final ByteArrayInputStream stream = new ByteArrayInputStream(oneElement);
            final DataInputStream dstream = new DataInputStream(stream);

            // data record: 'P', length, payload
            if( dstream.readUnsignedByte() != 'P') return null;
            // The length comes from the header written by writeBytes, not from the record size.
            size = dstream.readInt();
            result = new byte[size];
            final int dataRead = dstream.read(result);
            if (dataRead != size) return result;
        } 
        catch (Throwable t) {}
        finally
        {
            if (rs != null)
            {
                try  { rs.closeRecordStore(); } 
                catch (Exception e) {}
            }
        }
        return result;
    }

    public final boolean write(byte[] data)
    {
        // Writes the whole array; data must not be null.
        return writeBytes(data, 0, data.length);
    }

    public final boolean writeBytes(byte[] data, int offset, int len)
    {
        if (entries == null) loadEntries();
        boolean togo = false;

        RecordStore rs = null;
        Object[] newEntry = null;
        boolean isNew = false;

        String path = this.path.substring(prefixLength);
        String recName = findRecordName(path);
        if (recName.equals("-")) 
        {
            // New files get the current time in milliseconds as record store name, one past the
            // last name given where two are made within the same millisecond.
            recName = newRecordName();
            newEntry = new Object[2];
            newEntry[0] = recName;
            newEntry[1] = path;
            isNew = true;
        }
        try 
        {
            // An existing file is rewritten in its own record store, so the index entry stays
            // valid and is not re-added, and the old contents stay until the new ones are in.
            rs = MultiME.openRecordStore(recName, true, "f");
            if (rs == null) return false;
            final ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream outVal = new DataOutputStream(b);
            outVal.writeByte('P');
            // The record is a 5-byte header followed by the payload; 3 bytes of data give an
            // 8-byte record.
            outVal.writeInt(len);
            outVal.write(data, offset, len);
            outVal.flush();
            putRecord(rs, b.toByteArray());
            togo = true;
        } 
        catch (Throwable t) {}
        finally
        {
            // Only a new file gets an index entry, and only once its data is stored; a failed
            // write adds none.
            if (togo && isNew) 
                putEntry(newEntry, -1);
            if (rs != null) 
            {
                try { rs.closeRecordStore(); } 
                catch (Exception e) {}
            }
        }
        
        return togo;
    }

    public final void setReadable(final boolean readable) {}
    public final void setWritable(final boolean writable) {}
    public final boolean rename(String invali, String invalidName) { return false; }
    public final void flush() throws IOException {}
    /**
     * Reports the free space of the index store.
     */
    public final long getAvailableSize() { return getFreeSpace(); }
    public final OutputStream openOutputStream(final long oset) throws IOException { return null; }
    public final boolean setPathOrThrow(String path) throws IOException {this.setPath(path); return true;}
    public final boolean existsOrThrow() throws IOException {return this.exists();}
    public final void deleteOrThrow() throws IOException 
    { 
        // Turns the boolean failure of delete into an IOException that carries the full path.
        if (!this.delete()) throw new IOException(path);
    }
    public final void createFileOrThrow() throws IOException {this.createFile();}
    public final long getSizeOrThrow() throws IOException {return this.getSize2();}

    /**
     * Loads the whole file into memory and wraps it; returns null when the file is unknown or its
     * record is not a 'P' record.
     */
    public final InputStream openInputStream()
    {
        InputStream is = null;
        try
        {
            byte[] data = readBytes();
            if (data == null) return null;
            is = new ByteArrayInputStream(data);
        }
        catch( Exception e )
        {
            return null;
        }
        return is;
    }
    public final InputStream openDataInputStream()
    {
        return null;
    }

    public final long getRecordSize2()
    {
        RecordStore rs = null;
        int size = -1;
        try
        {
            // Opened with create true, so a missing index store is created. An empty store makes
            // getRecordSize(1) throw, which leaves -1.
            rs = MultiME.openRecordStore("FatRms", true, "f");
            final int mult = rs.getRecordSize(1);
            size = mult;
        }
        catch ( Throwable t ) {}
        finally
        {
            if (rs != null)
            {
                try { rs.closeRecordStore(); }
                catch (Exception e) {}
            }
        }
        return size;
    }

    /**
     * For a directory path this renames the current directory to path. For a file it re-files the
     * index entry as basePath + path, so "/RMS:/docs/a.txt" with "b.txt" becomes "docs/b.txt".
     */
    public final boolean mkdir(String path)
    {
        if (this.entries == null) loadEntries();
        if ( this.isDirectory() )
            return renameDirectory(path);
        
        final String recName = this.findRecordName(this.path.substring(prefixLength));
        if (!recName.equals("-")) 
        {
            Object[] entry = new Object[2];
            entry[0] = recName;
            entry[1] = basePath + path;
            // Passing foundIndex replaces the old entry rather than adding a second one.
            putEntry(entry, foundIndex);
            return true;
        }
        return false;
    }

    private boolean renameDirectory(String name) 
    {
        if (this.entries == null) loadEntries();
        final Vector list = new Vector(0);
        // Example: basePath "docs/old/" has parent "docs/", so name "new/" turns "docs/old/a.txt"
        // into "docs/new/a.txt".
        final String newPath = getParentPath(basePath) + name;
        final int len = basePath.length();
        // Builds a complete new index; entries outside basePath are copied unchanged, and the
        // reversed order is undone by the sort below.
        for (int i = entries.size() - 1 ; i >= 0; --i)
        {
            final String currentPath =  (String)((Object[]) entries.elementAt(i))[1];
            // Reuses each entry's own record name; with unique paths the lookup finds entry i
            // itself.
            final String recName = findRecordName(currentPath);
            
            String path;
            if (currentPath.startsWith(basePath))     
                path = newPath + currentPath.substring(len);
            else
                path = currentPath;

            Object[] entry = new Object[2];
            entry[0] = recName;
            entry[1] = path;
            list.addElement(entry);
        }
        Screens.sort(list, 0, list.size());
        entries = list;
        saveEntries();
        return true;
    }
    
    /**
     * Only the entry with exactly oldPath is moved; entries under it as a directory keep their
     * paths.
     */
    public final boolean renameTo(String string, String buffer)
    {
        String oldPath = string.substring(prefixLength);
        String newPath = buffer.substring(prefixLength);
        if (this.entries == null) this.loadEntries();

        String recName = findRecordName(oldPath);
        if (!recName.equals("-")) 
        {
            Object[] entry = new Object[2];
            entry[0] = recName;
            entry[1] = newPath;
            putEntry(entry, foundIndex);
            return true;
        }

        return false;
    }

    /**
     * entryIndex must come from a lookup on the same cached Vector, since the removal shifts later
     * slots; -1 means a plain add.
     */
    private static void putEntry(final Object[] entry, final int entryIndex)
    {
        if (entryIndex != -1) 
            entries.removeElementAt(entryIndex);
        entries.addElement(entry);
        // The index is kept in the order Screens.sort gives before it is saved.
        Screens.sort(entries, 0, entries.size());
        saveEntries();
    }
   
    private static void loadEntries() 
    {
        // Can leave the cache null when the first index record does not start with 'F'; a missing
        // store gives an empty Vector.
        entries = readEntries();
    }

    private static void saveEntries() 
    {
        // Does nothing when no index is cached.
        if (entries != null) writeEntries();
    }

    // Rewrites the "FatRms" index record in place, so a failed write keeps the old index, and
    // drops the cache so it is reloaded on next use.
    private static void writeEntries()
    {
        RecordStore rs = null;
        try {
            rs = MultiME.openRecordStore("FatRms", true, "f");
            
            if (rs == null)  {
                entries = null;
                return;
            }

            final ByteArrayOutputStream b = new ByteArrayOutputStream();
            final DataOutputStream dstream = new DataOutputStream(b);
            // index record: 'F', count, then (record name, path) pairs
            dstream.writeByte('F');
            final int size = entries.size();
            dstream.writeInt(size);
            for (int i = 0; i < size; i++) {
                final Object[] entry = (Object[])entries.elementAt(i);
                // Null names or paths are written as empty strings, so writeUTF never receives
                // null.
                dstream.writeUTF(entry[0] != null ? (String)entry[0] : "");
                dstream.writeUTF(entry[1] != null ? (String)entry[1] : "");
            }

            putRecord(rs, b.toByteArray());
        } 
        catch (Throwable t) {}
        finally
        {
            entries = null;
            if (rs != null) 
            {
                try { rs.closeRecordStore(); } 
                catch (Exception e) {}
            }
        }
    }

    // Record 1 holds a store's data and is replaced in place; a new store gets it added.
    private static void putRecord(RecordStore rs, byte[] data) throws RecordStoreException
    {
        if (rs.getNumRecords() > 0) rs.setRecord(1, data, 0, data.length);
        else rs.addRecord(data, 0, data.length);
    }

    // A new record store name: the current millisecond, or one past the last name given.
    private static String newRecordName()
    {
        lastRecordName = Math.max(System.currentTimeMillis(), lastRecordName + 1);
        return String.valueOf(lastRecordName);
    }

    private static Vector readEntries() 
    {
        RecordStore rs = null;
        final Vector store = new Vector();
        try 
        {
            // Opened without create, so a missing index store throws, and the empty Vector is
            // returned.
            rs = MultiME.openRecordStore("FatRms", false, "f");
            rs.getSizeAvailable();
            final RecordEnumeration re = rs.enumerateRecords(null, null, false);
            // Only the first record of the index store is read.
            if (re.hasNextElement()) 
            {
                byte[] data = re.nextRecord();
                final ByteArrayInputStream b = new ByteArrayInputStream(data);
                final DataInputStream dstream = new DataInputStream(b);
                if (dstream.readUnsignedByte() != 'F') return null;
                final int size = dstream.readInt();
                // A truncated record throws partway through, and the entries read until then are
                // returned.
                for (int i = 0; i < size; i++) 
                {
                    final Object[] entry = new Object[2];
                    entry[0] = dstream.readUTF();
                    entry[1] = dstream.readUTF();
                    store.addElement(entry);
                }
            }
        } 
        catch (Throwable t) {}
        finally
        {
            if (rs != null) 
            {
                try { rs.closeRecordStore(); } 
                catch (Exception e) {}
            }
        }
        return store;
    }

    // Returns the record store name for the path, or "-" if unknown; sets foundIndex.
    private String findRecordName(String filePath) 
    {
        if (entries == null) loadEntries();
        foundIndex = -1;
        if (entries != null) 
        {
            // Searches from the end, so with duplicate paths the last entry wins.
            for (int i = entries.size() - 1; i >= 0; --i) 
            {
                final Object[] entry = (Object[])entries.elementAt(i);
                // Exact string match, with no normalising of slashes or case.
                if (entry[1].equals(filePath)) 
                {
                    this.foundIndex = i;
                    return (String)entry[0];
                }
            }
        }
        return "-";
    }

    /**
     * Kept only in memory; it is never stored in the index.
     */
    public final void setHidden(boolean hidden) {this.hidden = hidden;}
    public final boolean isHidden() {return this.hidden;}

    private static String getParentPath(final String path) 
    {
        if (path == null || path.length() < 1) return "";
        // Searches for '/' before the trailing one. "docs/old/" gives "docs/", and "docs/" gives
        // "" because no earlier slash is found.
        return path.substring(0, path.lastIndexOf('/', path.length() - 2) + 1);
    }

    /**
     * Keeps the trailing '/' of a directory segment: "sub/a.txt" gives "sub/", while "b.txt" is
     * returned whole.
     */
    private static String getFirstSegment(final String path) 
    {
        final int i = path.indexOf('/');
        if (i == -1) return path;
        return path.substring(0, i + 1);
    }

    /**
     * Repeats the static initializer's work.
     */
    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("f");
        entries = null;
    }

}
