<!DOCTYPE html>
<html><head><title>Service desk</title></head>
<body><h1>Service desk</h1><p>Home</p></body></html>
