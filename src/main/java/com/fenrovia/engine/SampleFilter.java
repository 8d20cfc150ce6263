package com.fenrovia.engine;

import java.util.ArrayList;
import java.util.List;

/**
 * Sample filter.
 * Keeps or drops samples by building key, id prefix or both, and can cap
 * the number of samples returned.
 */
class SampleFilter {

    List<SampleRule> rules = new ArrayList<>();


    /**
     * Add rule to the filter.
     *
     * @param building     building key. Pass 0 if you don't want to filter through this
     * @param floorPrefix  id prefix, the first 8 characters of the id. Pass null if you don't want to filter through this
     * @param accessRule   1 to keep samples that match, 0 to discard them
     * @return Self-reference for chaining addRule() calls
     */
    public SampleFilter addRule(long building, String floorPrefix,   int accessRule){
        rules.add(new SampleRule(building,    floorPrefix    , accessRule));
        return this;
    }

    /**
     * Applies the rules to the samples and keeps at most n of them.
     *
     * @param originalResults orifinal samples
     * @param n number of entries to keep
     * @return filtered results
     */
    public List<SmoothedSample> topN(List<SmoothedSample> originalResults, int n) {
        List<SmoothedSample> r = applyRules( originalResults);
        if (r.size() < n) {
            return r;
        }
        return r.subList(0, n);

    }

    List<SmoothedSample> applyRules( List<SmoothedSample> originalResults) {
        // +Append only matching samples
        // +Remove denied matching samples
        List<SmoothedSample> result = new ArrayList<SmoothedSample>();
        for (SmoothedSample r : originalResults) {
            for (SampleRule sr : rules) {
                if(sr.allow != 1) continue;
                if(sr.key!= 0 && !(r.building.address ==  (sr.key)) ) continue;
                if(sr.prefix!=null && !(r.building.macString.substring(0,8).equals(sr.prefix))) continue;
                result.add(r);
                break;
            }
        }

        for(SmoothedSample r: new ArrayList<>(result)) {
            for(SampleRule sr: rules) {
                if(sr.allow != 0) continue;
                if(sr.key != 0 && !(r.building.address == (sr.key )) ) continue;
                if(sr.prefix!=null && !(r.building.macString.substring(0,8).equals(sr.prefix))) continue;
                result.remove(r);
                break;
            }
        }
        return  result;
    }

    class SampleRule {
        private final long key ;
        private final int allow;
        private final String prefix;

        SampleRule(long key, String s, int allow) {
            this.key = key;
            this.prefix = s;
            this.allow = allow;
        }

    }
}
