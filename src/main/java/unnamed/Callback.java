package unnamed;

public interface Callback {

	void notifyReady();

}
