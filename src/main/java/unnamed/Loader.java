package unnamed;

/**
 * The cache operations that EventDispatcher queues and hands on to ResourceCache on its own thread.
 */
public interface Loader {

	void sendBlock(byte kind, int requestId, byte[] data, int len);

	void sendRequest(byte kind, int requestId, int arg);

	void sendQuery(byte kind, int requestId, int arg);

	void sendCommand(byte kind, int requestId, int arg);

	void connect();

	void disconnect();

	void sendFrame(int intArg1, int intArg2, int intArg3, short shortArg1, short shortArg2, int intArg4);

	void setScreenState(int state);
}
