/*
 * Carries a list of variable names; the no-arg constructor leaves variables null, and the other
 * stores the given list reference.
 */
package top.itembox.fbox.model.hmi;

import java.util.List;

public class HmiOutsideVariableRequest {

    public List<String> variables;

    public HmiOutsideVariableRequest() {
    }

    public HmiOutsideVariableRequest(List<String> variables) {
        this.variables = variables;
    }
}
