package unnamed;

public interface HideListener {

	void onCanvasHidden();

}
