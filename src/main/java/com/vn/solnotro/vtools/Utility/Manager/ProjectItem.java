/*
 * Holds one project's id, name, description and creation text, and converts to and from a
 * JSONObject. toJSON and the JSONObject constructor use the same four keys, so an object written
 * by one can be read by the other. toString returns that JSON text.
 */
package com.vn.solnotro.vtools.Utility.Manager;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public class ProjectItem {
    /**
     * These keys are shared by toJSON and the JSONObject constructor; renaming one breaks reading
     * data that was saved earlier.
     */
    private final static String PROJECT_CREATED = "PROJECT_CREATED";
    private final static String PROJECT_DESCRIPTION = "PROJECT_DESCRIPTION";
    private final static String PROJECT_ID = "PROJECT_ID";
    private final static String PROJECT_NAME = "PROJECT_NAME";
    private String projectCreated;
    private String projectDescription;
    private long projectId;
    private String projectName;

    public ProjectItem(long projectId, String projectName, String description, String created) {
        this.projectId = projectId;
        this.projectName = projectName;
        this.projectDescription = description;
        this.projectCreated = created;
    }

    public String getProjectCreated() {
        return projectCreated;
    }

    public String getProjectDescription() {
        return projectDescription;
    }

    public long getProjectId() {
        return projectId;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectDescription(String projectDescription) {
        this.projectDescription = projectDescription;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    /**
     * On Android's org.json, putting a null value removes the key, so a null name, description or
     * creation text is left out of the object.
     */
    public JSONObject toJSON(){
        JSONObject projectO = new JSONObject();
        try{
            projectO.put(PROJECT_ID,projectId);
            projectO.put(PROJECT_NAME,projectName);
            projectO.put(PROJECT_DESCRIPTION,projectDescription);
            projectO.put(PROJECT_CREATED,projectCreated);
        }catch (JSONException e){
            e.printStackTrace();
        }
        return projectO;
    }
    @NonNull
    @Override
    public String toString() {
        return toJSON().toString();
    }

    /**
     * getLong and getString throw JSONException when a key is missing, so an object written with a
     * null field cannot be read back.
     */
    public ProjectItem(JSONObject projectO) throws JSONException {
        this.projectId = projectO.getLong(PROJECT_ID);
        this.projectName = projectO.getString(PROJECT_NAME);
        this.projectDescription = projectO.getString(PROJECT_DESCRIPTION);
        this.projectCreated = projectO.getString(PROJECT_CREATED);
    }
}
