package com.calvetro.utils;

/**
 * The older name of {@link com.calvetro.e3utils.WorkspaceUtils}.
 */
public class WorkspaceUtils extends com.calvetro.e3utils.WorkspaceUtils {
}
