package com.brileza.client;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import unnamed.HideListener;
import unnamed.ClientSession;
import unnamed.ConnectionManager;
import unnamed.EventDispatcher;
import unnamed.ClientCanvas;
import unnamed.Logger;
import unnamed.MainCanvas;
import unnamed.PacketBuffer;

/**
 * MIDlet that also provides record storage, property lookup, a connection manager and a canvas to
 * ClientSession; startApp passes this instance to it three times.
 */
public class ClientMain extends MIDlet
{
    private ClientSession session = null;

    private Logger logger = null;

    private EventDispatcher dispatcher = null;

    /**
     * Deletes record from persistent store
     *
     * @param key name of persistent object to delete
     * @return true if deleted
     */
    public final boolean deleteRecord(String key)
    {
        boolean result = true;
        try
        {
            // A missing store, or one that is still open, makes deleteRecordStore throw a
            // RecordStoreException, so this returns false.
            RecordStore.deleteRecordStore(key);
        }
        catch(RecordStoreException rse)
        {
            result = false;
        }

        return result;
    }

    /**
     * Gets a property from either the JAD/JAR or the
     * handset environment
     * @param key key under to read data
     * @return value associated with key, or null
     */
    public final String readProperty(String key)
    {
        // A JAD/JAR attribute wins over a system property with the same key.
        String result = this.getAppProperty(key);

        if (result == null)
            result = System.getProperty(key);

        return result;
    }

    /**
     * Must run before createConnectionManager, createCanvas or any logged storage error; until
     * then those use null.
     */
    public final void bind(Logger logger, EventDispatcher dispatcher)
    {
        this.logger = logger;
        this.dispatcher = dispatcher;
    }

    public final ConnectionManager createConnectionManager()
    {
        return new ConnectionManager(this.logger);
    }

    public final ClientCanvas createCanvas(ClientSession session, HideListener callback)
    {
        return new MainCanvas(this.dispatcher, this.logger, session, Display.getDisplay(this), callback);
    }

    /**
     * Loads a record from persistent store
     *
     * @param key name of persistent object to load
     * @return byte array representing object, or null if error
     */
    public final byte[] loadRecord(String key)
    {
        byte[] result = null;

        try
        {
            // false means a missing store is not created; the not-found case is caught silently
            // below and null is returned.
            RecordStore store = RecordStore.openRecordStore(key, false);
            try
            {
                // Only record id 1 is used, the id RMS gives the first record added to a store.
                if (store.getNumRecords() > 0)
                    result = store.getRecord(1);
            }
            catch(RecordStoreException rse)
            {
                this.logger.logException((short) 38, null, rse);
            }

            try
            {
                store.closeRecordStore();
            }
            catch(RecordStoreException rse)
            {
                // A close failure is logged only when data was read, and that data is still
                // returned.
                if (result != null)
                    this.logger.logException((short) 117, null, rse);
            }

            if (result == null)
                // an empty or unreadable store is removed
                deleteRecord(key);
        }
        catch(RecordStoreNotFoundException rsnfe)
        {
        }
        catch(RecordStoreException rse)
        {
            this.logger.logException((short) 38, null, rse);
        }

        return result;
    }

    /**
     * Saves a record to persistent store
     *
     * @param key name of persistent object to save
     * @param record data to save
     *
     * @return true if successful
     */
    public final boolean saveRecord(String key, PacketBuffer record)
    {
        RecordStore store = null;
        try
        {
            // true creates the store if it does not exist yet.
            store = RecordStore.openRecordStore(key, true);
        }
        catch(RecordStoreException rse)
        {
            this.logger.logException((short) 75, null, rse);
            return false;
        }

        // Saves from the buffer's position to its end: with position 4 and 10 remaining, array
        // bytes 4 to 13 are written.
        byte[] data = record.getData();
        int offset = record.getPosition();
        int numBytes = record.remaining();
        boolean result = true;

        try
        {
            // first save adds the record, later saves overwrite it
            if (store.getNumRecords() == 0)
                store.addRecord(data, offset, numBytes);
            else
                store.setRecord(1, data, offset, numBytes);
        }
        catch(RecordStoreException rse)
        {
            this.logger.logException((short) 75, null, rse);
            result = false;
        }

        try
        {
            store.closeRecordStore();
        }
        catch(RecordStoreException rse)
        {
            // After a failed write the close error is not logged again; after a good write it is
            // logged but the result stays true.
            if (result)
                this.logger.logException((short) 75, null, rse);
        }

        if (!result)
            // a failed write leaves no partial store behind
            deleteRecord(key);

        return result;
    }

    /**
     * Called by the framework when the MIDlet ends.
     */
    protected void destroyApp(boolean unconditional)
    {
        // The session is created in startApp.
        this.session.flushRepeatedLog();
    }

    /**
     * Called by the framework when the MIDlet is paused; nothing to do here.
     */
    protected void pauseApp()
    {
    }

    /**
     * Called by the framework to start or resume the application.
     */
    protected void startApp()
    {
        // startApp runs again after every resume, so the session is created once but
        // initializeOnce is called each time.
        if (this.session == null)
        {
            this.session = new ClientSession(this, this, this);
        }
        this.session.initializeOnce();
    }
}
