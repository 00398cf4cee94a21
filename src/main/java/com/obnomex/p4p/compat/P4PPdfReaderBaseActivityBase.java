package com.obnomex.p4p.compat;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The base of the pdf reader's activity: an AppCompatActivity, so that the reader's pages and
 * articles are support fragments. The reader keeps its dialogs and monitoring itself.
 */
public class P4PPdfReaderBaseActivityBase extends AppCompatActivity
{
}
