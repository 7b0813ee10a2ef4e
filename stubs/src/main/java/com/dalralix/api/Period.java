// Stand-in: a bar length of the com.dalralix.api stand-in, a number of time units.
package com.dalralix.api;

import java.util.ArrayList;
import java.util.List;

public final class Period
{
	private final Unit _unit;
	private final int _numOfUnits;

	private Period(Unit unit, int numOfUnits)
	{
		_unit = unit;
		_numOfUnits = numOfUnits;
	}

	public static Period createCustomPeriod(Unit unit, int numOfUnits)
	{
		if (numOfUnits <= 0)
			throw new IllegalArgumentException("Invalid number of units: " + numOfUnits);
		return new Period(unit, numOfUnits);
	}

	public static List<Period> generateAllCompliantPeriods()
	{
		List<Period> periods = new ArrayList<Period>();
		for (Unit unit : Unit.values())
		{
			for (int count : unit.compliantCounts)
				periods.add(new Period(unit, count));
		}
		return periods;
	}

	public Unit getUnit()
	{
		return _unit;
	}

	public int getNumOfUnits()
	{
		return _numOfUnits;
	}

	long getInterval()
	{
		return _unit.interval * _numOfUnits;
	}

	@Override
	public String toString()
	{
		return _numOfUnits + " " + _unit;
	}
}
