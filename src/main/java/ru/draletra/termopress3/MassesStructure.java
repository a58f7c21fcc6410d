/*
 * Holds one mass: its name, flags, a cartridge list with a matching list of parameter maps, and
 * the current cartridge index. The index of a cartridge in Cartridges is the index of its
 * parameter map in MassParams. The string constants are keys into those maps. The copy constructor
 * makes new lists and new maps, so editing a copy's parameters leaves the source unchanged.
 */
package ru.draletra.termopress3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MassesStructure 
{
	/**
	 * One map per cartridge, in the same order as Cartridges.
	 */
	public ArrayList <Map <String, String> > MassParams = new ArrayList <Map <String, String> > ();
	public ArrayList <String> Cartridges = new ArrayList <String> ();
	public int CurrentCartridge;
	public String MassName;
	public int	fFlags;
	/**
	 * Keys differing only in letter case, "t_press" and "T_press", are distinct map keys.
	 */
	public static final String t_PRESS = "t_press";
	public static final String T_PRESS = "T_press";
	public static final String P_PRESS = "P_press";
	public static final String t_HOLD = "t_hold";
	
	public MassesStructure ()
	{
		
	}
	
	public MassesStructure (MassesStructure val)
	{
		fFlags = val.fFlags;
		CurrentCartridge = val.CurrentCartridge;
		this.MassName = val.MassName;
		int i;
		for (i = 0; i < val.Cartridges.size(); i++)
		{
			this.Cartridges.add(val.Cartridges.get(i));
		}
		// One map is copied per cartridge, so val.MassParams needs at least as many entries as
		// val.Cartridges, or get throws IndexOutOfBoundsException.
		for (i = 0; i < this.Cartridges.size(); i++)
		{
			Map <String, String> simplemass = new HashMap <String, String> ();
			simplemass.putAll(val.MassParams.get(i));
			this.MassParams.add(simplemass);
		}	
	}
	
}
