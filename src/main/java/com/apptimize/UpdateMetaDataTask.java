package com.apptimize;

final class UpdateMetaDataTask implements Runnable {
    private final ExperimentStore owner;
    private final TestList tests;
    private final String platform;
    private final String userId;
    private final boolean recursive;

    UpdateMetaDataTask(ExperimentStore owner, TestList tests, String platform, String userId, boolean recursive) {
        this.owner = owner;
        this.tests = tests;
        this.platform = platform;
        this.userId = userId;
        this.recursive = recursive;
    }

    @Override
    public void run() {
        owner.updateMetaData(tests, platform, userId, recursive);
    }
}
