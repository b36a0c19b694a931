/*
 * Implemented by SyncSession; SyncStarter passes each extracted record here.
 */
package device.protocol;

public interface MessageHandler {
   ExploreResult handle(byte[] serviceBytes);
}
