/*
 * Extends the cup dispenser with a robotic arm and lift. moveArmTo, moveLift and the listener form
 * of dispenseCup report progress through an ArmStateListener callback as NodeStatus values. The
 * getters read lift position, cup sensor and lift weight, or return the last known status of each
 * node. Motion commands and sensor reads signal failure with RoboArmException.
 */
package net.garvetra.tso.hw.cups;

public interface RoboArm extends CupsDispenser {
	public enum ArmTarget {park, cups, take_cup, coffee, take_coffee, lift};
	public enum NodeStatus {unknown, in_process, ready, failure}
	public enum LiftPosition {up, down, unknown}

	public static interface ArmStateListener {
		void onNodeState(NodeStatus status);
	}
	
	void moveArmTo(ArmTarget target, ArmStateListener listener) throws RoboArmException;
	void moveLift(LiftPosition target, ArmStateListener listener) throws RoboArmException;
	void dispenseCup(ArmStateListener listener, int timeout) throws RoboArmException;

	LiftPosition getLiftPosition()throws RoboArmException;
	boolean getCupSensorState()throws RoboArmException;
	int getLiftWeight()throws RoboArmException;
	NodeStatus getArmStatus();
	NodeStatus getCupStatus();
	NodeStatus getLiftStatus();
	
	@SuppressWarnings("serial")
	public static class RoboArmException extends Exception {
		public RoboArmException() {
			super();
		}
		public RoboArmException(String msg) {
			super(msg);
		}
	}
}
