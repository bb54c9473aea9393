/*
 * Callbacks for fall alerts and per-sample semicolon-separated log lines.
 */
package com.miverel.pti.algofall2020;

public interface AlgoFall2020Listener
{
	public void onAlgoFall2020Detected();
	public void onAlgoFall2020Log(String data);
}
