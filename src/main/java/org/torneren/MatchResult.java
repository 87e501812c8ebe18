package org.torneren;

public class MatchResult
{
    public MatchResult(String best, FSMEntry bestFE ) {
        this.best = best;
        this.bestFE = bestFE;
    }
    public String best;
    public FSMEntry bestFE;
}
