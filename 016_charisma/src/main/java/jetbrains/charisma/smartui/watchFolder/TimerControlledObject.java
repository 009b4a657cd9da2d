package jetbrains.charisma.smartui.watchFolder;

import org.joda.time.Period;

/**
 * Something that does its work on a timer which others start and stop (the issue counts of the
 * sidebar folders are fetched while the timer runs).
 */
public interface TimerControlledObject {
  void start(Period period);

  void stop();
}
