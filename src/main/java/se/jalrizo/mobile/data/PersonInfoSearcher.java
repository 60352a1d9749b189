/*
 * Holds a PersonInfoStorage and declares SearchFilter, the test that a PersonInfo must pass to
 * match a search.
 */
package se.jalrizo.mobile.data;

import se.jalrizo.mobile.dm80.data.PersonInfo;
import se.jalrizo.mobile.storage.PersonInfoStorage;

public class PersonInfoSearcher {

    PersonInfoStorage storage;
    
    public PersonInfoSearcher(PersonInfoStorage storage) {
        this.storage = storage;
    }
    
    public interface SearchFilter {
        public boolean isMatch(PersonInfo i);
        public boolean isFilterValid();
    }
    
}
