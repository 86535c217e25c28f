package com.jalverex.removeapps;

public class CategoryModel {
}
