/*
 * Names the kind of project task whose result is being reported.
 */
package pl.com.norveno.android.libs.mapdata.projects;

public enum ProjectTaskTag {
    ZIP_TASK,
    UNZIP_TASK,
    COPY_TASK,
    REMOVE_TASK
}
