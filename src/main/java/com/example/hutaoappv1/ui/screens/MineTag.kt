package com.example.hutaoappv1.ui.screens
