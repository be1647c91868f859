package model;

/**
 * The four values of a lock's configuration, as read by READ_LOCK_CONFIG or set with
 * ControlBuilder.Builder.lockParameter.
 */
public class ControlResult {
	public final int first;
	public final int second;
	public final int third;
	public final int fourth;

	public ControlResult(int first, int second, int third, int fourth) {
		this.first = first;
		this.second = second;
		this.third = third;
		this.fourth = fourth;
	}
}
