/* Stand-in for the task engine: see README, "Stand-ins". */
package com.adventnet.taskengine;

public class Scheduler
{
}
