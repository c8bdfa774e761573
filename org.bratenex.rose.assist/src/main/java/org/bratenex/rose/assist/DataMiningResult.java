/*
 * Holds one mining result: entity name, file name and id, fixed when it is built, plus confidence,
 * support and action, set afterwards through setters.
 */
package org.bratenex.rose.assist;

/**
 * Storing a single result.
 *
 *
 */
public class DataMiningResult implements IDataMiningResult {

    private String fileName;
    private String entityName;
    private String id;
    /**
     * Until set, confidence reads 0.0, support reads -1 and action reads null, so a support of -1
     * marks a value that was never set.
     */
    private double confidence = 0.00d;
    private int support = -1;
    private String action = null;

    /**
     * The parameter order is entityName, fileName, id, which differs from the field order above.
     */
    public DataMiningResult(String entityName, String fileName, String id) {
        super();

        this.entityName = entityName;
        this.fileName = fileName;
        this.id = id;
    }

    /*
     * (non-Javadoc)
     *
     * @see org.bratenex.rose.assist.IDataMiningResult#getAction()
     */
    public String getAction() {
        // May be null when setAction was never called.
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setSupport(int support) {
        this.support = support;
    }

    public void setConfidence(double conf) {
        this.confidence = conf;
    }

    /*
     * (non-Javadoc)
     *
     * @see org.bratenex.rose.assist.IDataMiningResult#getConfidence()
     */
    public double getConfidence() {
        return confidence;
    }

    /*
     * (non-Javadoc)
     *
     * @see org.bratenex.rose.assist.IDataMiningResult#getSupport()
     */
    public int getSupport() {
        return support;
    }

    /*
     * (non-Javadoc)
     *
     * @see org.bratenex.rose.assist.INamedObject#getFileName()
     */
    public String getFileName() {
        return this.fileName;
    }

    /*
     * (non-Javadoc)
     *
     * @see org.bratenex.rose.assist.INamedObject#getEntityName()
     */
    public String getEntityName() {
        return this.entityName;
    }

    /*
     * (non-Javadoc)
     *
     * @see org.bratenex.rose.assist.INamedObject#getId()
     */
    public String getId() {
        return this.id;
    }

}
