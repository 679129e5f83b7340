package net.obnevex.nops.api;

public class NOpsInteractiveGroupArgs {
    private String name;
    private NOpsetDef[] opsets;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the opsets to run, or null for every loaded opset
     */
    public NOpsetDef[] getOpsets() {
        return opsets;
    }

    public void setOpsets(NOpsetDef[] opsets) {
        this.opsets = opsets;
    }
}
