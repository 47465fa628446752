package com.microsoft.translator.service.app;

parcelable TranslationResult;
