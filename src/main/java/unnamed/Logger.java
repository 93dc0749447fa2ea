/*
 * Logging contract in which callers pass short level and tag codes with optional text, elapsed
 * time or a throwable; implementations report current and maximum levels.
 */
package unnamed;

public interface Logger {

	public abstract int getMaxLevel();

	public abstract int getLevel();

	public abstract void logTimed(short level, short tag, String text, long elapsed);

	public abstract void logMessage(short level, short tag, String text);

	public abstract void logCode(short level, short tag);

	public abstract void logException(short level, String text, Throwable cause);

}
